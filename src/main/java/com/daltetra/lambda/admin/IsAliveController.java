/*
 * HTTP liveness probes for the node and its services. /isAlive reports the node-wide state from
 * AliveService and answers 503 with the same JSON when the node is not alive. The monitoring
 * routes ask each service's manager for a not-alive reason and end the request with
 * IllegalArgumentException carrying that reason.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.AliveService;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class IsAliveController extends LambdaAPIControllerBase {

    @Autowired
    private AliveService aliveService;
    
    @Autowired
    private ServicesService servicesService;

    @RequestMapping("/isAlive")
    public void isAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        JsonObject obj = aliveService.isAlive();
        // The JSON must hold a boolean "alive" member; if it is absent, get returns null and this
        // line throws NullPointerException.
        if (obj.get("alive").getAsBoolean()) {
            writeJSON(resp, obj);
        } else {
            // In the not-alive case the headers and the 503 status are set before the same body is
            // written through DIPInternalControllerBase.writeJSON.
            setHeader(resp);
            resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            DIPInternalControllerBase.writeJSON(resp, obj);
        }
    }

    /**
     * getServiceManagerCheckExistence rejects unknown ids; a null reason means the service is
     * alive.
     */
    private String getNotAliveReason(String serviceId) {
        ServiceManager manager = servicesService.getServiceManagerCheckExistence(serviceId);
        return manager.getNotAliveSimpleReason();
    }
    
    // Global alive check, across all services
    @RequestMapping("/monitoring/api/isFullyAlive")
    public void isFullyAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<ServicesService.ServiceSummaryState> summaries = servicesService.listServices();
        
        // Stops at the first service that is not alive, so the error names only that one. An empty
        // service list yields OK.
        for (ServicesService.ServiceSummaryState serviceSummary : summaries) {
            String reason = getNotAliveReason(serviceSummary.serviceId);
            if (reason != null) {
                throw new IllegalArgumentException(String.format("The service with id %s is not alive. %s", serviceSummary.serviceId, reason));
            }
        }
        
        writeSimpleOK(resp);
    }

    // Alive check for a single service
    @RequestMapping("/monitoring/api/{serviceId}/isAliveSimple")
    public void isServiceAvailableSimple(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        // A null reason means alive; any other value becomes the exception message.
        String reason = getNotAliveReason(serviceId);
        if (reason == null) {
            writeSimpleOK(resp);
            return;
        }
        throw new IllegalArgumentException(reason);
    }

}
