/*
 * Builds the health checks of one service: each endpoint of a standard prediction, forecast,
 * causal prediction, custom prediction, custom R prediction or clustering type gets one check per
 * configured health-check query, and other endpoint types get none. Keys join the endpoint id and
 * the query's index, so an endpoint "ep" with two queries yields "ep-0" and "ep-1".
 */
package com.daltetra.lambda.health;

import com.codahale.metrics.health.HealthCheck;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class HealthChecksBuilder {

    public static Map<String, HealthCheck> buildForService(String serviceId, LambdaServiceConfig serviceConfig) {
        Map<String, HealthCheck> ret = new HashMap<>();
        for (LambdaEndpointConfig lec : serviceConfig.endpoints) {
            if (EnumSet.of(
                    LambdaEndpointConfig.EndpointType.STD_PREDICTION,
                    LambdaEndpointConfig.EndpointType.STD_FORECAST,
                    LambdaEndpointConfig.EndpointType.STD_CAUSAL_PREDICTION,
                    LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION,
                    LambdaEndpointConfig.EndpointType.CUSTOM_R_PREDICTION,
                    LambdaEndpointConfig.EndpointType.STD_CLUSTERING).contains(lec.type)) {
                // The cast relies on every listed type being configured with a
                // PredictionEndpointConfigBase.
                PredictionEndpointConfigBase epConfig = (PredictionEndpointConfigBase) lec;
                int i =0;
                for (SinglePredictionQuery spq : epConfig.healthCheckQueries) {
                    ret.put(epConfig.id + "-" + i++, new PredictionEndpointHealthCheck(serviceId, epConfig.id, spq));
                }
            }
        }
        return ret;
    }

}
