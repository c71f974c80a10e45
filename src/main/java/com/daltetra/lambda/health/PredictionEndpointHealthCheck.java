/*
 * Health check that sends one stored prediction query through the live endpoint and reports
 * healthy, with the JSON response as the message, when the prediction returns. Any exception from
 * finding the service, acquiring the endpoint or predicting propagates out of check, and the
 * metrics library's HealthCheck reports such exceptions as unhealthy.
 */
package com.daltetra.lambda.health;

import com.codahale.metrics.health.HealthCheck;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

public class PredictionEndpointHealthCheck extends HealthCheck {

    private String serviceId;
    private String endpointId;
    private SinglePredictionQuery query;

    public PredictionEndpointHealthCheck(String serviceId, String endpointId, SinglePredictionQuery query) {
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.query = query;
    }

    @Override
    protected Result check() throws Exception {
        ServicesService serviceService = SpringUtils.getBean(ServicesService.class);
        ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
        // Acquired with the query's dispatch value and released in the finally block, so every
        // acquire is paired with a release even when predict throws.
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, query.dispatch);
        try {
            PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
            PredictionResponse resp = peh.predict(System.nanoTime(), re, query, null);
            System.err.println("*********************");
            System.err.println(JSON.json(resp));
            System.err.println("*********************");
            String msg = JSON.json(resp);
            return Result.healthy(msg);
        } finally {
            manager.releaseEndpoint(re);
        }
    }

}
