/*
 * Tracks whether the API node reports itself alive, using a flag file in the node's context.
 * setNotAlive creates the file, setAlive deletes it, and isAlive reads it. When the flag exists,
 * isAlive answers not alive with forcedNotAlive set and runs no health checks. Otherwise it runs
 * every registered health check, nests each result under healthChecks, and reports not alive if
 * any check is unhealthy. All three methods are synchronized, so flag changes and reads never
 * interleave within one instance.
 */
package com.daltetra.lambda.services;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.json.HealthCheckModule;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class AliveService {
    private static final String NOT_ALIVE_FLAG_FILENAME = "apinode-not-alive.txt";

    @Autowired
    private LambdaContext context;

    public synchronized void setNotAlive() throws IOException {
        logger.info("Setting node as not-alive");
        // Only the file's existence matters; its content is never read.
        DKUFileUtils.createIfNotExists(context.getFile(NOT_ALIVE_FLAG_FILENAME));
    }

    public synchronized void setAlive() throws IOException {
        logger.info("Setting node as alive");
        File f = context.getFile(NOT_ALIVE_FLAG_FILENAME);
        // A missing flag means the node is already alive, so there is nothing to delete.
        if (f.isFile()) {
            DKUFileUtils.forceDelete(f);
        }
    }

    public synchronized JsonObject isAlive() {
        JsonObject ret = new JsonObject();
        boolean forcedNotAlive = context.getFile(NOT_ALIVE_FLAG_FILENAME).isFile();

        if (forcedNotAlive) {
            ret.addProperty("forcedNotAlive", true);
            ret.addProperty("alive", false);
        } else {
            JsonObject hc = new JsonObject();
            ret.addProperty("alive", true);
            // Have to use Jackson to serialize HealthCheck results
            ObjectMapper om = new ObjectMapper().registerModule(new HealthCheckModule());
            // The checks run afresh on every isAlive call, so each request pays their full cost.
            for (Map.Entry<String, HealthCheck.Result> e : context.getHealthChecks().runHealthChecks().entrySet()) {
                StringWriter sw = new StringWriter();
                try {
                    // Jackson, with HealthCheckModule, writes the Result as JSON text, which is
                    // then parsed into a Gson JsonObject so it can be nested in ret.
                    om.writerWithDefaultPrettyPrinter().writeValue(sw, e.getValue());
                } catch (Exception ex) {
                    // serialization failure is ignored
                }
                JsonObject hcres = JSON.parse(sw.toString(), JsonObject.class);
                hc.add(e.getKey(), hcres);
                // One unhealthy check sets alive to false, and healthy checks never set it back;
                // with check A healthy and B unhealthy, alive is false and both results are
                // listed.
                if (!e.getValue().isHealthy()) {
                    ret.addProperty("alive", false);
                }
            }
            ret.add("healthChecks", hc);
        }

        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.apinode.alive");
}
