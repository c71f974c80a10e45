/*
 * Drives one Python kernel process for a custom model. init starts the kernel and performs the
 * start handshake over a ResponderKernelLink; on any failure it releases the link, the process and
 * the temp work directory. process serializes a message's records, sends them through the same
 * link and converts the reply into a PredictionResponse. link, kernel and kernelWorkDir are set by
 * init and nulled by cleanupResources, and destroy skips whichever is null. init must succeed
 * before process is called.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomPythonPredictionStep extends AbstractPythonPredictionStep {
    private final CustomPythonPredictionEndpointConfig ep;
    private final ServiceGenContext ctx;
    private final CustomPythonPredictionEndpointConfig.CustomModelType modelType;
    private final File codePath;
    private final List<String> resourceFolderPaths;
    private final List<String> userCodePaths;
    /**
     * These three are null until init runs and again after cleanupResources.
     */
    private CustomPythonPredictionKernel kernel;
    private ResponderKernelLink link;
    private AutoDelete kernelWorkDir;
    @Autowired private LambdaContext lambdaContext;
    @Autowired PasswordEncryptionService passwordEncryptionService;

    public CustomPythonPredictionStep(CustomPythonPredictionEndpointConfig ep, ServiceGenContext ctx, CustomPythonPredictionEndpointConfig.CustomModelType modelType, File codePath, List<String> resourceFolderPaths, List<String> userCodePaths) {
        SpringUtils.getInstance().autowire(this);
        this.ep = ep;
        this.ctx = ctx;
        this.modelType = modelType;
        this.codePath = codePath;
        this.resourceFolderPaths = resourceFolderPaths;
        this.userCodePaths = userCodePaths;
    }

    public void init() throws Exception {
        // Each step builds its own link from a freshly generated secret.
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "python-env-live");
        // The random suffix keeps apart the work directories of pooled pipelines for the same
        // endpoint.
        kernelWorkDir = lambdaContext.getTempFolder("lambda-cust-pred-py-" + SecretKeyGenerator.generate(8));
        logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s", kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), ep.id, ctx.getGenerationId());
        try {
            // Impersonation and the dev-server cgroup type apply only on a dev lambda server;
            // elsewhere impersonate is false and the cgroup type is null.
            kernel = new CustomPythonPredictionKernel(link, ctx, ep.id, userCodePaths,
                    codeEnvFolder, kernelWorkDir, ApplicationConfigurator.isDevLambdaServer(), ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
            kernel.start();

            CustomPythonPredictionKernel.StartRequest req = new CustomPythonPredictionKernel.StartRequest(modelType, codePath, resourceFolderPaths);
            // The kernel must accept the start request before any record is sent; when ok is
            // false, the kernel's reason is carried into the thrown exception.
            CustomPythonPredictionKernel.StartResponse started = link.execute(req, CustomPythonPredictionKernel.StartResponse.class, "Failed to initiate custom model server");
            if (!started.ok) {
                throw new Exception("Failed to start custom prediction kernel: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            // The log tail and the process-death check run before cleanupResources kills the
            // kernel; the resulting IOException replaces the socket error.
            e.withLogTail(kernel);
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            cleanupResources();
            throw fe;
        } catch (Exception e) {
            cleanupResources();
            throw e;
        }
    }

    protected void cleanupResources() {
        // Each release sits in its own try, so a logged failure in one does not skip the others;
        // the fields are then nulled so a later destroy does nothing.
        try{
            link.close();
        } catch (Exception ex) {
            logger.error("Failed to cleanup custom prediction kernel", ex);
        }
        try {
            kernel.killWithoutMercy();
        } catch (Exception ex) {
            logger.error("Failed to cleanup custom prediction kernel", ex);
        }
        try {
            kernelWorkDir.close();
        } catch (Exception e) {
            logger.error("Error cleaning kernel work directory", e);
        }
        link = null;
        kernel = null;
        kernelWorkDir = null;
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        PreparedRecords recs = toRecords(message, null, passwordEncryptionService);

        if (logger.isTraceEnabled()) {
            logger.trace("Sending query to kernel: " + JSON.json(recs));
        }

        InternalPredictionResponse iret = null;
        // With no serialized records the kernel is not called; an empty internal response still
        // goes through toResponse, so the reply is built without a round trip.
        if (recs.serialized > 0) {
            try {
                iret = link.execute(recs, InternalPredictionResponse.class, "Failed to run model");
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }
        } else {
            iret = new InternalPredictionResponse();
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Got kernel reply: " + JSON.json(iret));
        }

        PredictionResponse ret = toResponse(message, iret);
        // Kernel-measured execution time in microseconds, kept separate from the handler's
        // prediction timing.
        ret.timing.functionInternal = iret.execTimeUS;
        return ret;
    }

    @Override
    public void destroy() {
        // The work directory is closed even when link is null; after cleanupResources every field
        // is null and nothing happens.
        if (link != null) {
            try {
                link.close();
                kernel.killWithoutMercy();
            } catch (Exception ex) {
                logger.error("Failed to cleanup custom prediction kernel", ex);
            }
        }
        if (kernel != null) {
            kernel.killNoWaitNoException(false);
        }
        if (kernelWorkDir != null) {
            kernelWorkDir.close();
        }
    }
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
