/*
 * Base for endpoint handlers, holding the endpoint config and, after init, the service generation
 * context and the server-side endpoint config. Subclasses supply the message type, the query type
 * and teardown, while this class builds response contexts and audit events. createEvent assembles
 * an "apinode-query" audit object according to the audit config. The output goes in through an
 * AuditResult wrapper chosen by the createResult overload for its type. The event is returned to
 * the caller, not emitted.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for all endpoint query handlers.
 */

public abstract class LambdaEndpointHandler<C extends LambdaEndpointConfig> {
    protected final C config;
    protected EndpointServerSideConfig serverEndpointConfig;
    protected ServiceGenContext context;
    @Autowired
    protected AuditTrailService auditTrailService;
    @Autowired
    protected LambdaContext lmContext;

    public LambdaEndpointHandler(C config) {
        this.config = config;
    }

    /**
     * Must run before newContext or createEvent, which read context; the server-side config is
     * looked up by the endpoint's id.
     */
    public void init(ServiceGenContext context) throws Exception {
        this.context = context;
        this.serverEndpointConfig = context.getServerEndpointConfig(config.id);
    }

    public abstract void destroy();

    public ResponseElements.Context newContext() {
        ResponseElements.Context c = new ResponseElements.Context();
        c.endpointId = config.id;
        c.serviceId = context.getServiceId();
        c.serviceGeneration = context.getGenerationId();
        return c;
    }

    protected abstract String getMessageType();

    protected abstract String getQueryType();

    /**
     * Subclasses override this to log the input under another key in audit events.
     */
    protected String getInputPropertyName() {
        return "input";
    }

    /**
     * Lets createEvent add the output without knowing its type.
     */
    protected interface AuditResult {
        void addOutput(AuditTrailService.EmittableAuditObj geo);
    }

    static class StringAuditResult implements AuditResult {
        private String out;

        public StringAuditResult(String out) {
            this.out = out;
        }

        @Override
        public void addOutput(AuditTrailService.EmittableAuditObj geo) {
            geo.with("result", out);
        }
    }

    static class JSONAuditResult implements AuditResult {
        private JsonObject out;

        public JSONAuditResult(JsonObject out) {
            this.out = out;
        }

        @Override
        public void addOutput(AuditTrailService.EmittableAuditObj geo) {
            geo.with("result", out);
        }
    }

    static class JSONArrayAuditResult implements AuditResult {
        private JsonArray out;

        public JSONArrayAuditResult(JsonArray out) {
            this.out = out;
        }

        @Override
        public void addOutput(AuditTrailService.EmittableAuditObj geo) {
            // Unlike the other wrappers, writes under "results" straight into the underlying JSON
            // object.
            geo.get().add("results", out);
        }
    }

    protected Optional<AuditTrailService.EmittableAuditObj> createEvent(
            ServiceManager.RefcountedEndpoint re,
            DKULogger logger,
            JsonObject input,
            AuditResult output,
            Exception error,
            String timing,
            String apiContext) {

        // With logQueries off, no event is built and the result is empty, whatever the other
        // settings.
        LambdaServerConfig.AuditLog al = lmContext.getAuditConfig();
        if (al.logQueries) {
            // The routing key and the extra metadata come from the endpoint's active mapping.
            AuditTrailService.EmittableAuditObj geo = auditTrailService.emittable("apinode-query", re.getActiveMapping().auditRoutingKey)
                    .with("msgType", getMessageType())
                    .with("apinodeQueryType", getQueryType())
                    .with("serviceId", this.context.getServiceId())
                    .with("endpointId", this.config.id)
                    .with("serviceGenerationId", this.context.getGenerationId())
                    .withAll(re.getActiveMapping().auditMetadata);
            // timing and apiContext arrive as JSON strings and are parsed into objects.
            if (timing != null) {
                geo.with("timing", JSON.parse(timing, JsonObject.class));
            }
            if (apiContext != null) {
                geo.with("apiContext", JSON.parse(apiContext, JsonObject.class));
            }
            // Inputs and outputs are added only when their own audit flags are set, but an error
            // message is added whenever an error is given.
            if (al.logInputs && input != null) {
                geo.with(getInputPropertyName(), input);
            }
            if (output != null && al.logOutputs) {
                output.addOutput(geo);
            }
            if (error != null) {
                geo.with("error", error.getMessage());
            }
            return Optional.of(geo);
        }
        return Optional.empty();
    }

    /**
     * The overload picked by the argument's static type decides whether the output goes under
     * "result" or "results".
     */
    protected AuditResult createResult(String s) {
        return new StringAuditResult(s);
    }

    protected AuditResult createResult(JsonObject obj) {
        return new JSONAuditResult(obj);
    }

    protected AuditResult createResult(JsonArray elt) {
        return new JSONArrayAuditResult(elt);
    }
}
