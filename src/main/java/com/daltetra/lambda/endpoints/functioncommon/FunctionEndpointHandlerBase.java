/*
 * Runs a function query through the subclass's run and records an audit event for every call,
 * whether it returns or throws. runAndLog builds a fresh API context and attaches it to the
 * response. Its finally block passes the response, input, error and context to audit. audit
 * serializes timing and response to JSON and emits an event when createEvent yields one. A failure
 * while auditing is only logged as a warning, so it never replaces the query's own result or
 * exception.
 */
package com.daltetra.lambda.endpoints.functioncommon;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonObject;

public abstract class FunctionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipeline> extends LambdaEndpointHandler<C> implements PoolCallbacks<P> {

    public FunctionEndpointHandlerBase(C config) {
        super(config);
    }

    /**
     * The finally block audits on both outcomes. On failure resp is still null, so audit gets no
     * timing or output, only the caught error, which is then rethrown unchanged.
     */
    public FunctionResponse runAndLog(JsonObject input, ServiceManager.RefcountedEndpoint re, QueryAPIKey apiKey) throws Exception {
        FunctionResponse resp = null;
        ResponseElements.Context apiContext = newContext();
        Exception error = null;
        try {
            resp = run(input, apiKey);
            resp.apiContext = apiContext;
            return resp;
        } catch (Exception exc) {
            error = exc;
            throw exc;
        } finally {
            audit(re, input, resp, apiContext, error);
        }
    }

    @Override
    protected String getMessageType() {
        return "function-query";
    }

    @Override
    protected String getQueryType() {
        return "function";
    }

    /**
     * Catches every exception so that a failed audit cannot mask the query result. A null resp
     * leaves both timing and output null.
     */
    private void audit(ServiceManager.RefcountedEndpoint re, JsonObject input, FunctionResponse  resp, ResponseElements.Context apiContext, Exception error) {
        try {
            String timing =  resp != null ? JSON.json(resp.timing) : null;
            AuditResult output = resp != null ? createResult(JSON.json(resp.response)) : null;
            createEvent(re, logger, input, output, error, timing, JSON.json(apiContext))
                    .ifPresent(AuditTrailService.EmittableAuditObj::emit);
        } catch (Exception e) {
            logger.warn("failed to log queries", e);
        }
    }

    /**
     * The returned response must not be null, because runAndLog assigns apiContext on it directly.
     */
    public abstract FunctionResponse run(JsonObject input, QueryAPIKey apiKey) throws Exception;

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.pred");
}
