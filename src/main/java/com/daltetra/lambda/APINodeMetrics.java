/*
 * Builds metric names under "dku.lambda.service.<serviceId>" and gets counters, meters and timers
 * from the shared DSSMetrics registry. The registry returns the existing metric for a name it
 * already holds, so repeated calls with the same ids update the same metric.
 */
package com.daltetra.lambda;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;

public class APINodeMetrics {

    public static Counter serviceCounter(String serviceId, String metric) {
        return DSSMetrics.registry().counter("dku.lambda.service." + serviceId + "." + metric);
    }

    public static Meter serviceMeter(String serviceId, String metric) {
        return DSSMetrics.registry().meter("dku.lambda.service." + serviceId + "." + metric);
    }

    private static String forEndpoint(String serviceId, String endpointId, String metric) {
        // For serviceId "svc", endpointId "ep" and metric "calls" this gives
        // "dku.lambda.service.svc.ep.calls"; ids that contain dots add extra name segments.
        return "dku.lambda.service." + serviceId + "." + endpointId + "." + metric;
    }

    public static Timer endpointTimer(String serviceId, String endpointId, String metric) {
        return DSSMetrics.registry().timer(forEndpoint(serviceId, endpointId, metric));
    }

    /**
     * Wraps the endpoint timer, which has the same name, in a DSSMetrics.TimeCtx.
     */
    public static DSSMetrics.TimeCtx endpointTimeCtx(String serviceId, String endpointId, String metric) {
        return DSSMetrics.timeCtx(endpointTimer(serviceId, endpointId, metric));
    }

    public static Meter endpointMeter(String serviceId, String endpointId, String metric) {
        return DSSMetrics.registry().meter(forEndpoint(serviceId, endpointId, metric));
    }

    public static Counter endpointCounter(String serviceId, String endpointId, String metric) {
        return DSSMetrics.registry().counter(forEndpoint(serviceId, endpointId, metric));
    }
}
