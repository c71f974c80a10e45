/*
 * Serves three lookup routes for dataset-lookup endpoints: a single lookup from a POST body, a
 * multiple lookup from a POST body with items, and a single lookup built from GET query
 * parameters. The two single routes differ only in how they build the query and share replySimple.
 * The multi route follows the same sequence inline: validate, set MDC, look up the service,
 * authenticate, then acquire, run and release the endpoint in a finally block.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.model.api.LookupModel;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LookupEndpointsController extends LambdaAPIControllerBase {
    
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.functions");

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;
    
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/lookup", method=RequestMethod.POST)
    public void execLookup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ErrorContext.ACNDC svcContext = ErrorContext.pushWithNDC("svc:" + serviceId);
                ErrorContext.ACNDC endpointContext = ErrorContext.pushWithNDC("ep:" + endpointId);) {
                
            // The body is parsed before any auth check. Its data field is validated later, in
            // replySimple.
            LookupModel.SingleLookupQuery spq = getRequestBodyAs(req, LookupModel.SingleLookupQuery.class);
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/lookup-multi", method=RequestMethod.POST)
    public void execLookupMulti(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ErrorContext.ACNDC svcContext = ErrorContext.pushWithNDC("svc:" + serviceId);
             ErrorContext.ACNDC endpointContext = ErrorContext.pushWithNDC("ep:" + endpointId);) {
            // Unlike the single routes, MDC is set here before the body is parsed and checked.
            MDC.put("serviceId", serviceId);
            MDC.put("endpointId", endpointId);
            LookupModel.MultipleLookupQuery mpq = getRequestBodyAs(req, LookupModel.MultipleLookupQuery.class);
            // A body without items is rejected before the service is looked up or auth runs.
            require(mpq.items != null, "'items' is required");
            
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);

            authService.checkAuth(serviceId, manager.getConfig(), req);
            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            try {
                // The cast throws ClassCastException when the endpoint id refers to another kind
                // of endpoint. lookupMulti gets the whole query and the acquired endpoint.
                DatasetsLookupEndpointHandler handler = (DatasetsLookupEndpointHandler) re.getHandler();
                writeJSON2(resp, handler.lookupMulti(mpq, re));
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }
    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/lookup-simple", method=RequestMethod.GET)
	public void execLookupSimple(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ErrorContext.ACNDC svcContext = ErrorContext.pushWithNDC("svc:" + serviceId);
                ErrorContext.ACNDC endpointContext = ErrorContext.pushWithNDC("ep:" + endpointId);) {
            // Example: ?id=7&name=a gives data {"id":7,"name":"a"}. A request with no parameters
            // gives an empty object, which still passes the data check.
            LookupModel.SingleLookupQuery spq = LambdaControllerUtils.httpGETReqToLookupQuery(req);
            replySimple(req, resp, serviceId, endpointId, spq);
        }        
    }
    /**
     * Shared tail of the POST and GET single lookups. The order is: data check, MDC, info log,
     * service lookup, auth, then acquire, run and release.
     */
    private void replySimple(HttpServletRequest req, HttpServletResponse resp, String serviceId, String endpointId, LookupModel.SingleLookupQuery spq) throws Exception {            
        // Only a POST body can leave data null, because the GET path always supplies an object.
        require(spq.data != null, "'data' is required");
        MDC.put("serviceId", serviceId);
        MDC.put("endpointId", endpointId);

        // The whole query is serialised into the info log, so every single lookup logs its input
        // data.
        logger.info("Got lookup request: " + JSON.json(spq));
        
        
        ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);

        authService.checkAuth(serviceId, manager.getConfig(), req);
        // Acquired only after auth passes, and released in the finally block even if the handler
        // throws.
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
        try {
            DatasetsLookupEndpointHandler handler = (DatasetsLookupEndpointHandler) re.getHandler();
            writeJSON2(resp, handler.lookupSimple(spq, re));
        } finally {
            manager.releaseEndpoint(re);
        }
    }
    
}
