/*
 * Sends prepared records to a Python prediction kernel and turns its reply into a
 * PredictionResponse. The constructor loads an optional preparation output schema from the model
 * folder. process uses that schema both to encode records and to send alongside them.
 * encryptionService, injected through Spring after construction, is also passed to record
 * encoding. When no record is encoded, the kernel is skipped and an empty internal response is
 * converted instead.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/** Predict using a python model */
public class PythonPredictionStep extends PredictionModelPredictionStep {
    /**
     * Column lookup by name built from the split schema; it stays empty when the model folder has
     * no split file.
     */
    private final Map<String, SchemaColumn> preparationOutputSchemaMap = new HashMap<>();
    private final Schema preparationOutputSchema;
    @Autowired
    PasswordEncryptionService encryptionService;

    public PythonPredictionStep(PredictionEndpointConfig ep, ServiceGenContext ctx, File modelFolder) throws IOException {
        super(ep, ctx, modelFolder);
        SpringUtils.getInstance().autowire(this);

        // The presence of split/split.json decides whether a schema is available; both schema
        // fields are filled together or neither is.
        if (new File(modelFolder, "split/split.json").isFile()) {
            SplitDesc sd = JSON.parseFile(new File(modelFolder, "split/split.json"), SplitDesc.class);
            this.preparationOutputSchema = sd.schema;
            for (SchemaColumn col : sd.schema.getColumns()) {
                preparationOutputSchemaMap.put(col.getName(), col);
            }
        } else {
            this.preparationOutputSchema = null;
        }
    }

    @Override
    public String getKernelNamePrefix() {
        return "pred-";
    }

    @Override
    public AbstractLambdaPythonKernel initializeKernel() {
        // On a dev lambda server the kernel is impersonated and uses the dev-server cgroup type;
        // otherwise impersonation is off and the cgroup type is null. Plugin resource environment
        // variables are passed as the kernel's extra variables.
        return new PythonPredictionKernel(link, ctx, endpointConfig.id, codePaths, this.codeEnvFolder, pluginResourcesEnv, kernelWorkDir, ApplicationConfigurator.isDevLambdaServer(),
                ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        AbstractPythonPredictionStep.PreparedRecords records = toRecords(message, preparationOutputSchemaMap, encryptionService);

        if (message.pyPredictionAdvancedOptions != null) {
            records.obj.add("pyPredictionAdvancedOptions", JSON.toJsonObject(message.pyPredictionAdvancedOptions));
        }
        if (preparationOutputSchema != null) {
            records.obj.add("schema", JSON.toJsonObject(preparationOutputSchema));
        }

        logger.debug("Sending query to prediction handler");

        final AbstractPythonPredictionStep.InternalPredictionResponse iret;
        // serialized counts the records actually encoded; zero means there is nothing to send, and
        // the kernel round trip is skipped.
        if (records.serialized > 0) {
            try {
                iret = link.execute(records.obj, AbstractPythonPredictionStep.InternalPredictionResponse.class, "Failed to get prediction");
            } catch (SocketBlockLinkException e) {
                // Attaches the kernel's log tail to the error, then lets the kernel decide whether
                // to rethrow it as a process-death error.
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }
        } else {
            // With assertions enabled, checks that every row carries an ignore reason when nothing
            // was sent.
            for (int i = 0; i < message.prePredictIgnoreReasons.size(); i++) {
                assert message.prePredictIgnoreReasons.get(i) != null;
            }
            iret = new AbstractPythonPredictionStep.InternalPredictionResponse();
        }
        // Results are serialised to JSON only at trace level, so debug level avoids that cost.
        if (logger.isTraceEnabled()) {
            logger.trace("Got prediction result: " + JSON.json(iret));
        } else if (logger.isDebugEnabled()) {
            logger.debug("Got prediction result");
        }
        PredictionResponse ret = toResponse(message, iret);
        if (logger.isTraceEnabled()) {
            logger.trace("RET:" + JSON.json(ret));
        }
        return ret;
    }
}
