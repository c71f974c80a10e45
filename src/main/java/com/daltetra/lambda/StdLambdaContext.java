/*
 * Spring service that holds the node's Dropwizard metric and health-check registries and resolves
 * the lambda home directory. Health checks are grouped per service by a name prefix, so one
 * service's checks can be swapped without touching those of other services.
 */
package com.daltetra.lambda;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.TestFlag;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class StdLambdaContext extends LambdaContext {
    MetricRegistry metrics = new MetricRegistry();
    
    public MetricRegistry getRegistry() {
        return metrics;
    }

    HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
    
    /**
     * The checks of serviceId, registered under "apinode.services.<serviceId>.", are replaced by
     * newHcs; other services keep theirs. Synchronized so concurrent replacements cannot interleave
     * unregister and register.
     */
    @Override
    public synchronized void setHealthChecksForService(String serviceId, Map<String, HealthCheck> newHcs) {
        // The trailing dot keeps service "a" from matching service "ab": apinode.services.a. is
        // not a prefix of apinode.services.ab.x.
        String prefix = "apinode.services." + serviceId + ".";
        // All matching names are gathered before any is unregistered.
        List<String> namesToRemove = new ArrayList<>();
        for (String name : healthCheckRegistry.getNames()) {
            if (name.startsWith(prefix)) {
                namesToRemove.add(name);
            }
        }
        
        for (String name : namesToRemove) {
            healthCheckRegistry.unregister(name);
        }
        
        // Names are registered under the prefix removed above.
        for (Map.Entry<String, HealthCheck> e: newHcs.entrySet()) {
            healthCheckRegistry.register(prefix + e.getKey(), e.getValue());
        }
    }
    
    @Override
    public HealthCheckRegistry getHealthChecks() {
        return healthCheckRegistry;
    }
    
    @VisibleForTesting
    public static final TestFlag determineLambdaHomeFromApplicationConfigurator = new TestFlag();

    /**
     * With the test flag active, the base folder comes from ApplicationConfigurator. Otherwise
     * DKU_LAMBDA_HOME must be set, since new File(null) throws NullPointerException.
     */
    public File getRootDir() {
        if (determineLambdaHomeFromApplicationConfigurator.isActivated()) {
            return ApplicationConfigurator.getBaseFolderF();
        } else {
            return new File(System.getenv("DKU_LAMBDA_HOME"));
        }
    }

}
