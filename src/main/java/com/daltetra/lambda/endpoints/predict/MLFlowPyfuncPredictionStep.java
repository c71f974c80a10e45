/*
 * Serves predictions for endpoints backed by external MLflow pyfunc models. It uses the Python
 * kernel set up by the parent step, passing the plugin resources environment through as extra
 * process variables. process pivots the items that were not ignored into a column-oriented JSON
 * query. It sends that query with the configured output style and optional explanations over the
 * kernel link. The reply is then converted through toResponse. The parent's init must have created
 * the link and kernel before process is called.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.externalml.mlflow.MLFlowInputOutput;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MLFlowPyfuncPredictionStep extends PredictionModelPredictionStep {
    private final PredictionEndpointConfig endpointConfig;

    public MLFlowPyfuncPredictionStep(PredictionEndpointConfig ep, ServiceGenContext ctx, File modelFolder) throws IOException {
        super(ep, ctx, modelFolder);
        // Kept in this class as well as being handed to the parent constructor; it supplies the
        // endpoint id and the output style used below.
        this.endpointConfig = ep;
    }

    @Override
    public String getKernelNamePrefix() {
        return "mlflowpyfuncpred-";
    }

    @Override
    public AbstractLambdaPythonKernel initializeKernel() {
        // Impersonation and the dev-server cgroup type apply only on a dev lambda server; in any
        // other case impersonation is false and the cgroup type is null.
        return new MLFlowPyfuncPredictionKernel(link, ctx, endpointConfig.id, codePaths, codeEnvFolder, pluginResourcesEnv, kernelWorkDir,
            ApplicationConfigurator.isDevLambdaServer(), ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
    }

    /**
     * Serialized as JSON for the kernel. The LinkedHashMap keeps columns in the order their keys
     * were first seen, so the column order is stable from one run to the next.
     */
    static class MLFlowPredictQuery {
        public JsonObject explanations;
        Map<String, JsonArray> columns = new LinkedHashMap<>();
        MLFlowInputOutput.MLFlowPredictionOutputStyle mlFlowOutputStyle;
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        MLFlowPredictQuery query = new MLFlowPredictQuery();
        query.mlFlowOutputStyle = endpointConfig.mlFlowOutputStyle;
        if (message.explanations != null) {
            // Explanations are forwarded whenever the message has a settings object, even when
            // they are disabled, so the kernel sees the request as it was sent.
            query.explanations = JSON.toJsonObject(message.explanations);
        }
        // Pivots the feature objects of the items not ignored before prediction into
        // equal-length columns: one entry per sent item, JSON null wherever it lacks that key.
        int sent = 0;
        // Worked case: with items {x:1}, an ignored item, then {x:2,y:3}, the result is x=[1,2]
        // and y=[null,3]. The ignored item contributes nothing, and y is padded for the one item
        // sent before it.
        for (int i = 0; i < message.itemsToPredict.size(); i++) {
            if (message.prePredictIgnoreReasons.get(i) != null) continue;
            JsonObject features = message.itemsToPredict.get(i).features;
            for (String key: features.keySet()) {
                JsonArray arr = query.columns.get(key);
                // A key first seen after n sent items is padded with n nulls for them. For
                // example, a key that first appears in the third sent item starts as [null, null].
                if (arr == null) {
                    arr = new JsonArray();
                    for (int j = 0; j < sent; j++) {
                        arr.add(new JsonNull());
                    }
                    query.columns.put(key, arr);
                }
            }
            // Every known column gets exactly one value per sent item, which keeps each array at
            // length sent+1 after this loop.
            for (Map.Entry<String, JsonArray> entry : query.columns.entrySet()) {
                JsonElement itemVal = features.get(entry.getKey());
                if (itemVal == null)
                    entry.getValue().add(new JsonNull());
                else
                    entry.getValue().add(itemVal);
            }
            sent++;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Sending query to prediction handler: " + JSON.json(query));
        }

        AbstractPythonPredictionStep.InternalPredictionResponse iret;
        try {
            // The query's column arrays hold only the sent items, so toResponse must map results
            // back using the message's ignore reasons.
            iret = link.execute(query, AbstractPythonPredictionStep.InternalPredictionResponse.class, "Failed to get prediction");
        } catch (SocketBlockLinkException e) {
            // Attaches the kernel's log tail so the error carries the Python-side output. The
            // exception is then rethrown, possibly converted to one that reports the kernel
            // process died.
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Got prediction result: " + JSON.json(iret));
        }

        PredictionResponse ret = toResponse(message, iret);
        if (logger.isTraceEnabled()) {
            logger.trace("RET:" + JSON.json(ret));
        }
        return ret;
    }
}
