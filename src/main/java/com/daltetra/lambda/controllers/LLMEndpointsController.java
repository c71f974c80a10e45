/*
 * Serves the POST-only prompt route. It authenticates against the service before reading the body
 * and requires the body to carry an inputs object. It then acquires the endpoint, passes the
 * inputs to its prompt handler, writes the result as JSON, and releases the endpoint in a finally
 * block.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.prompt.PromptEndpointHandler;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LLMEndpointsController extends LambdaAPIControllerBase {

    /**
     * Body shape for prompt requests. Only its inputs object is passed on to the handler.
     */
    static class PromptEndpointQuery {
        public JsonObject inputs;
    }

    @Autowired
    private ServicesService serviceService;
    
    @Autowired
    private AuthVerificationService authService;
    
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/prompt", method={RequestMethod.POST} )
    public void prompt(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ErrorContext.ACNDC svcContext = ErrorContext.pushWithNDC("svc:" + serviceId);
             ErrorContext.ACNDC endpointContext = ErrorContext.pushWithNDC("ep:" + endpointId);) {
            MDC.put("serviceId", serviceId);
            MDC.put("endpointId", endpointId);
            
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            // Unlike the run route, auth here uses the id reported by the manager rather than the
            // path value. It also runs before the body is parsed.
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            PromptEndpointQuery query = getRequestBodyAs(req, PromptEndpointQuery.class);
            // A body such as {"input": {}} leaves inputs null. It is refused here, before any
            // endpoint is acquired.
            if (query.inputs == null) {
                throw new IllegalArgumentException("The query should contain a 'inputs' field");
            }
            // Acquired only after auth and validation pass, and always released in the finally
            // block below.
            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            try {
                // The cast throws ClassCastException when the endpoint id refers to a non-prompt
                // endpoint.
                PromptEndpointHandler handler = (PromptEndpointHandler) re.getHandler();
                writeJSON2(resp, handler.run(re, query.inputs));
            } finally {
                manager.releaseEndpoint(re);
            }        
        }
    }
}
