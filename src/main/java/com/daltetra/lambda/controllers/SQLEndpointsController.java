/*
 * Serves SQL query endpoints on the same /query path for GET and POST. GET builds a JSON object
 * from the URL parameters, and POST parses the request body as a JSON object. Both then set the
 * service and endpoint MDC keys, resolve the service manager, check authorization and acquire the
 * endpoint with a null dispatch value. The endpoint's SQL query handler runs with the JSON input,
 * and its result is written with writeJSON. The endpoint is released in a finally block.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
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
public class SQLEndpointsController extends LambdaAPIControllerBase{
	@Autowired private ServicesService serviceService;
	@Autowired private AuthVerificationService authService;	
	
	@RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/query", method=RequestMethod.GET) 
	public void queryGET(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
			 ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
			
			// The MDC keys are set before the lookup and auth check, so any log output from those
			// steps already carries the service and endpoint ids.
			MDC.put("serviceId", serviceId);
			MDC.put("endpointId", endpointId);

			ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
			authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
			
			// Parameters are converted only after authorization passes, unlike queryPOST, which
			// parses its body before the lookup.
			JsonObject obj = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());

			// No dispatch value is passed for SQL endpoints, unlike the prediction routes, which
			// forward the query's dispatch.
			ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
			try {
				// The cast throws ClassCastException if the endpoint's handler is not a SQL query
				// handler.
				SQLQueryEndpointHandler reh = (SQLQueryEndpointHandler)re.getHandler();
				writeJSON(resp, reh.run(obj, re));
			} finally {
				manager.releaseEndpoint(re);
			}
		}
	}

	@RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/query", method=RequestMethod.POST) 
	public void queryPOST(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
			 ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
			
			MDC.put("serviceId", serviceId);
			MDC.put("endpointId", endpointId);

			// The body is parsed before service lookup and auth, so malformed JSON fails first.
			JsonObject body = getRequestBodyAs(req,JsonObject.class);
			ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
			authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
			ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
			try {
				SQLQueryEndpointHandler reh = (SQLQueryEndpointHandler)re.getHandler();
				writeJSON(resp, reh.run(body, re));
			} finally {
				manager.releaseEndpoint(re);
			}
		}
	}
		
}
