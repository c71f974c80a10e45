/*
 * Builds a point-in-time stats report for one API service, throwing NotFoundException when the
 * service has no manager. For each endpoint in the service's current config, it copies the
 * requests and successRequests meters and the totalProcessing timer into JSON holders. It reads
 * cumulative meter values and keeps no state, so unlike the Graphite export it moves no rate
 * baseline.
 */
package com.daltetra.lambda.monitoring;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MonitoringService {
    @Autowired
    private ServicesService servicesService;

    public APIServiceStats getAPIServiceStats(String serviceId) throws NotFoundException {
        ServiceManager sm = servicesService.getServiceManager(serviceId);
        if (sm == null) {
            throw new NotFoundException("Service " + serviceId + " does not exist");
        }
        APIServiceStats ret = new APIServiceStats();

        // Ids are kept in config order, and duplicates are not removed.
        List<String> endpointIds = new ArrayList<>();

        for (LambdaEndpointConfig lec: sm.getConfig().endpoints) {
            endpointIds.add(lec.id);
        }

        for (String endpointId: endpointIds) {
            EndpointStats es = new EndpointStats();
            es.enpdointId = endpointId;

            es.requests = new JSONMeter(APINodeMetrics.endpointMeter(serviceId, endpointId, "requests"));
            es.successRequests = new JSONMeter(APINodeMetrics.endpointMeter(serviceId, endpointId, "successRequests"));
            es.processingTime = new JSONTimer(APINodeMetrics.endpointTimer(serviceId, endpointId, "totalProcessing"));

            ret.endpoints.add(es);
        }

        return ret;
    }

}
