/*
 * Serves the public prediction API for one endpoint of one service: single and batch predictions,
 * forecasts, and a GET variant whose features come from URL parameters. Each route first pushes
 * svc and ep tags onto the error context, then builds its query object. A shared sequence follows:
 * resolve the service manager, check authorization, get an API key for internal calls, acquire a
 * refcounted endpoint, run the prediction handler and write its JSON reply. The acquired endpoint
 * is released in a finally block, so it is returned even when prediction or writing fails.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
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
public class PredictionEndpointsController extends LambdaAPIControllerBase{
	@Autowired private ServicesService serviceService;
	@Autowired private AuthVerificationService authService;
	

	@RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict", method=RequestMethod.POST)
	public void execPrediction(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		// Try-with-resources pops both NDC tags when the request ends, including on exception, so
		// only this request's calls run under them.
		try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
			 ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
			
			// The body is parsed before any service lookup or auth check, so malformed JSON is
			// rejected first.
			SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
			
			replySimple(req, resp, serviceId, endpointId, spq);
		}
	}
	
	@RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-multi", method=RequestMethod.POST)
	public void execPredictionMulti(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
			 ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
			
			MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
			
			replyMultiple(req, resp, serviceId, endpointId, mpq);
		}
	}
	
	@RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/forecast", method=RequestMethod.POST)
	public void execForecast(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
				 ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
				
				// The forecast route repeats the replyMultiple sequence inline but calls forecast
				// instead of predict on the handler.
				ForecastQuery forecastQuery = getRequestBodyAs(req, ForecastQuery.class);
				require(forecastQuery.items != null, "'items' is required");
				// The start time is taken before service lookup and auth, so the value handed to
				// the handler includes their cost.
				long startTimeN = System.nanoTime();
				ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
				// Authorization runs before acquireEndpoint, so a rejected request never takes an
				// endpoint reference that would need releasing.
				authService.checkAuth(serviceId, manager.getConfig(), req);
				// Like replyMultiple, this passes the path serviceId, while replySimple passes
				// manager.getServiceId().
				QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
				// The query's dispatch value is handed to acquireEndpoint together with the
				// endpoint id.
				ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, forecastQuery.dispatch);
				try {
					// The raw cast throws ClassCastException if the endpoint's handler is not a
					// prediction handler, for example a SQL query endpoint.
					@SuppressWarnings("rawtypes")
					PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase)re.getHandler();
					PredictionResponse presp = peh.forecast(startTimeN, re, forecastQuery, apiKey);
					writeJSON2(resp, presp);
				} finally {
					// The release pairs with acquireEndpoint above and must run on every path,
					// including when forecast or writeJSON2 throws.
					manager.releaseEndpoint(re);
				}
		}
	}
	
	
	// Same as /predict
	@RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-effect", method=RequestMethod.POST)
	public void execCausalPrediction(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
			 ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
			
			SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
			
			replySimple(req, resp, serviceId, endpointId, spq);
		}
	}
	
	// Same as /predict-multi
	@RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-effect-multi", method=RequestMethod.POST)
	public void execCausalPredictionMulti(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
			 ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
			
			MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
			
			replyMultiple(req, resp, serviceId, endpointId, mpq);
		}
	}

	// --------------------------------------------------------------------------------------------------------
	// Same as /predict but GET request with input encoded through URL parameters
	// For instance /public/api/v1/service1/endpoint1/predict-simple?f1=v1&f2=v2&f3=v3
	
	@RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-simple", method=RequestMethod.GET)
	public void execPredictionSimple(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
		try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
			 ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
			
			// No body is read here: the features are built from the request parameters, and the
			// query then follows the same path as /predict.
			SinglePredictionQuery spq = LambdaControllerUtils.httpGETReqToPredictionQuery(req);
			
			replySimple(req, resp, serviceId, endpointId, spq);
		}
	}
	
	/**
	 * Shared by /predict, /predict-effect and /predict-simple; it takes the already-built query
	 * and performs the lookup, auth, acquire, predict and release sequence.
	 */
	private void replySimple(HttpServletRequest req, HttpServletResponse resp, String serviceId, String endpointId,
			SinglePredictionQuery spq) throws Exception {
		long startTimeN = System.nanoTime();

		// A query without features is rejected before logging, lookup or auth take place.
		require(spq.features != null, "'features' is required");

		// Among the prediction paths, only this one sets the MDC keys, and nothing here removes
		// them afterwards.
		MDC.put("serviceId", serviceId);
		MDC.put("endpointId", endpointId);

		// The guard avoids serializing the whole query to JSON when trace logging is off.
		if (logger.isTraceEnabled()) {
			logger.trace("Got predict request: " + JSON.json(spq));
		}

		ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
		
		authService.checkAuth(serviceId, manager.getConfig(), req);
		QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);

		ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, spq.dispatch);

		try {
			@SuppressWarnings("rawtypes")
			PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase)re.getHandler();
			// The handler's single result is wrapped in a SinglePredictionResponse, whereas
			// replyMultiple writes the handler's PredictionResponse as is.
			writeJSON2(resp, new SinglePredictionResponse(peh.predict(startTimeN, re, spq, apiKey)));
		} finally {
			manager.releaseEndpoint(re);
		}

	}
	
	/**
	 * Shared by /predict-multi and /predict-effect-multi; it requires a non-null items list and
	 * otherwise mirrors replySimple without MDC or trace logging.
	 */
	private void replyMultiple(HttpServletRequest req, HttpServletResponse resp, String serviceId, String endpointId,
			MultiplePredictionQuery mpq) throws Exception {
		long startTimeN = System.nanoTime();
		require(mpq.items != null, "'items' is required");
		ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
		authService.checkAuth(serviceId, manager.getConfig(), req);
		QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);
		ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, mpq.dispatch);
		try {
			@SuppressWarnings("rawtypes")
			PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase)re.getHandler();
			PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey);
			writeJSON2(resp, presp);
		} finally {
			manager.releaseEndpoint(re);
		}
	}

	/**
	 * A single static logger for the class, used here only for trace output of single-prediction
	 * queries.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.controller");	
}
