/*
 * Serves the run route for function endpoints over POST or GET. The call's arguments become one
 * JSON object: the JSON body for a POST, or the query parameters converted by
 * LambdaControllerUtils for a GET. The service's manager supplies the config for the auth check
 * and for obtaining an API key for internal calls. The endpoint is then acquired, run through its
 * function handler, and released in a finally block, so the reference is given back even when the
 * handler throws.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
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
public class FunctionEndpointsController extends LambdaAPIControllerBase {

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.function.controller");
    
    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;
    
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/run", method={RequestMethod.POST, RequestMethod.GET} )
    public void run(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        // The two error contexts carry the service and endpoint ids for errors and log lines.
        // Try-with-resources closes them when the request ends, in reverse order of opening.
        try (ErrorContext.ACNDC svcContext = ErrorContext.pushWithNDC("svc:" + serviceId);
             ErrorContext.ACNDC endpointContext = ErrorContext.pushWithNDC("ep:" + endpointId);) {
            // Expose the same ids as log4j MDC keys for log patterns on this thread.
            MDC.put("serviceId", serviceId);
            MDC.put("endpointId", endpointId);

            // Starts empty so that a POST with no body still reaches the handler, with {} as its
            // arguments.
            JsonObject obj = new JsonObject();
            if ("POST".equals(req.getMethod())) {
                JsonObject requestBody = getRequestBodyAsOrNull(req, JsonObject.class);
                if (null != requestBody) {
                    obj = requestBody;
                } else {
                    logger.debug("Empty body received, treating it as an empty json object");
                }
            } else {
                // GET is the only other mapped method. Example: ?a=1&b=x&b=y becomes
                // {"a":1,"b":["x","y"]}.
                obj = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());
            }
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);

            // Authentication must pass before any endpoint is acquired. It receives the service
            // config and the raw request.
            authService.checkAuth(serviceId, manager.getConfig(), req);
            // The key returned here is passed to runAndLog together with the arguments and the
            // acquired endpoint.
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
            // Each acquire is paired with releaseEndpoint in the finally block below.
            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            try {
                // The cast throws ClassCastException if the endpoint id names an endpoint whose
                // handler is not a function handler.
                FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                writeJSON2(resp, reh.runAndLog(obj, re, apiKey));
            } finally {
                manager.releaseEndpoint(re);
            }        
        }
    }
}
