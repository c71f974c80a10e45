/*
 * Serves three POST routes that run a service endpoint for hosted-inference request formats. A
 * SageMaker-style route targets the main endpoint of the single service, while the Vertex AI and
 * Snowpark routes take the service and endpoint from the path. Each route checks auth first and
 * gets the API key that is passed on to the handler. It then acquires a ref-counted endpoint from
 * the ServiceManager and branches on whether the handler is a prediction or a function handler.
 * Finally it writes the converted response and releases the endpoint in a finally block.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.api.SnowparkQuery;
import com.daltetra.lambda.model.api.SnowparkResponse;
import com.daltetra.lambda.model.api.VertexAIQuery;
import com.daltetra.lambda.model.api.VertexAIResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class FullyManagedEndpointsController extends LambdaAPIControllerBase {

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;

    /**
     * The body must be a JSON object, because getAsJsonObject is called on it. Its "dispatch"
     * member picks the endpoint variant, and the same body is parsed again below as the query
     * itself.
     */
    @RequestMapping(value = "/public/api/v1/sagemaker/invocations", method = RequestMethod.POST)
    public void execInvocations(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        ServiceManager manager = serviceService.getUniqueServiceManagerCheckExistence();

        // Auth is checked before the key is fetched and the body is read, so a request that fails
        // the check is rejected before parsing.
        authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);

        final JsonElement jsonReq = getRequestBodyAs(req, JsonElement.class);
        final PredictionQueryDispatch dispatch = JSON.parse(jsonReq.getAsJsonObject().get("dispatch"), PredictionQueryDispatch.class);


        // The main endpoint id comes from the service's stored state; an empty or null id raises
        // an internal error instead of acquiring anything.
        final String endpointId = serviceService.readState(manager.getServiceId()).mainEndpointId;
        if (StringUtils.isEmpty(endpointId)) {
            throw ErrorContext.ice("Main endpoint id has not been defined in the service " + manager.getServiceId());
        }

        // Each acquireEndpoint is paired with the releaseEndpoint in the finally block below, so
        // the endpoint's reference count is restored whether the handler succeeds or throws.
        final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, dispatch);

        LambdaEndpointHandler<?> handler = re.getHandler();
        // On this route the svc and ep tags come from the handler's context, because the path
        // carries no ids.
        ResponseElements.Context context = handler.newContext();
        try (
                ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + context.serviceId);
                ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + context.endpointId)
        ) {
            try {
                if (handler instanceof PredictionEndpointHandlerBase<?, ?>) {
                    // The start time is taken before parsing, so the time measured by predict
                    // includes parsing the query.
                    long startTimeN = System.nanoTime();
                    MultiplePredictionQuery mpq = JSON.parse(jsonReq, MultiplePredictionQuery.class);
                    // The same body holds both dispatch and items; a body without items is
                    // rejected.
                    require(mpq.items != null, "'items' is required");
                    @SuppressWarnings("unchecked")
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    writeJSON2(resp, peh.predict(startTimeN, re, mpq, apiKey));
                } else if (handler instanceof FunctionEndpointHandlerBase<?, ?>) {
                    FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                    // Function handlers receive the whole body object, including its dispatch
                    // member.
                    writeJSON2(resp, reh.runAndLog(jsonReq.getAsJsonObject(), re, apiKey));
                } else {
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    @RequestMapping(value = "/public/api/v1/vertex-ai/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execVertexAI(final HttpServletRequest req, final HttpServletResponse resp,
                             @PathVariable final String serviceId,
                             @PathVariable final String endpointId
    ) throws Exception {
        // Here the tags come from the path and are pushed first, so errors from service lookup and
        // auth also carry them.
        try (
                ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
                ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)
        ) {
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
            VertexAIQuery vq = getRequestBodyAs(req, VertexAIQuery.class);
            require(vq.instances != null, "'instances' is required");

            // Without parameters the dispatch stays null, and acquireEndpoint gets no routing
            // hint.
            PredictionQueryDispatch dispatch = null;
            if (Objects.nonNull(vq.parameters)) {
                dispatch = JSON.parse(vq.parameters.get("dispatch"), PredictionQueryDispatch.class);
            }
            final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, dispatch);

            LambdaEndpointHandler<?> handler = re.getHandler();
            try {
                if (handler instanceof PredictionEndpointHandlerBase<?, ?>) {
                    long startTimeN = System.nanoTime();
                    // All instances become one multiple prediction query, so a single predict call
                    // covers the whole request.
                    MultiplePredictionQuery mpq = vq.toMultiplePredictionQuery();
                    @SuppressWarnings("unchecked")
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey);
                    writeJSON2(resp, new VertexAIResponse(presp));
                } else if (handler instanceof FunctionEndpointHandlerBase<?, ?>) {
                    // Function handlers run once per instance, in order, so response i matches
                    // instance i.
                    List<FunctionResponse> functionResponse = new ArrayList<>();
                    for (JsonObject instance : vq.instances) {
                        FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                        functionResponse.add(reh.runAndLog(instance, re, apiKey));
                    }
                    writeJSON2(resp, new VertexAIResponse(functionResponse));
                } else {
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    @RequestMapping(value = "/public/api/v1/snowpark/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execSnowpark(final HttpServletRequest req, final HttpServletResponse resp,
                             @PathVariable final String serviceId,
                             @PathVariable final String endpointId
    ) throws Exception {
        try (
                ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
                ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)
        ) {
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);
            SnowparkQuery sq = getRequestBodyAs(req, SnowparkQuery.class);
            require(sq.data != null, "'data' is required");

            // Snowpark requests carry no dispatch, so acquireEndpoint always gets null here.
            final ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);

            LambdaEndpointHandler<?> handler = re.getHandler();
            try {
                if (handler instanceof PredictionEndpointHandlerBase<?, ?>) {
                    @SuppressWarnings("unchecked")
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    // Each row is predicted alone with its own start time. The row index stays
                    // paired with its result so that fromResponses can place it, for example
                    // [(0,q0),(1,q1)] gives [(0,r0),(1,r1)].
                    List<Pair<Integer, SinglePredictionQuery>> queries = sq.toSinglePredictionQueries();
                    List<Pair<Integer, SinglePredictionResponse>> predictionResponses = new ArrayList<>();
                    for (Pair<Integer, SinglePredictionQuery> query : queries) {
                        long startTimeN = System.nanoTime();
                        PredictionResponse pred = peh.predict(startTimeN, re, query.second, apiKey);
                        predictionResponses.add(new Pair<>(query.first, new SinglePredictionResponse(pred)));
                    }
                    SnowparkResponse snowparkResponse = SnowparkResponse.fromResponses(predictionResponses);
                    writeJSON2(resp, snowparkResponse);
                } else if (handler instanceof FunctionEndpointHandlerBase<?, ?>) {
                    FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                    // Function rows follow the same pattern: each item keeps its row index next to
                    // the response it produced.
                    List<Pair<Integer, JsonObject>> queries = sq.toItems();
                    List<Pair<Integer, FunctionResponse>> functionResponses = new ArrayList<>();
                    for (Pair<Integer, JsonObject> query : queries) {
                        FunctionResponse fresp = reh.runAndLog(query.second, re, apiKey);
                        functionResponses.add(new Pair<>(query.first, fresp));
                    }
                    SnowparkResponse snowparkResponse = SnowparkResponse.fromResponses(functionResponses);
                    writeJSON2(resp, snowparkResponse);
                } else {
                    throw new UnsupportedOperationException("Unsupported endpoint type");
                }
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }
}
