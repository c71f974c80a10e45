/*
 * Forms the base for prediction steps that score through a separate Python kernel process. The
 * constructor gathers the endpoint's library paths, the ML plugin Python paths and environment,
 * and the model and code-env locations. It also builds a kernel name and creates a temporary work
 * directory. init opens a link with a random key and has the subclass create the kernel, which it
 * then starts. It sends a StartRequest and fails unless the reply is ok, and any failure releases
 * the link, kernel and work directory. destroy releases the same three resources.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class PredictionModelPredictionStep extends AbstractPythonPredictionStep {
	/**
	 * First message sent over the link after the kernel starts; it tells the kernel which model
	 * folder to load and whether to produce explanations and propensity.
	 */
	public static class StartRequest {
		public StartRequest(String modelFolderPath, boolean outputExplanations,
				boolean computePropensity) {
			this.modelFolder = modelFolderPath;
			this.outputExplanations = outputExplanations;
			this.computePropensity = computePropensity;
		}
		public String modelFolder;
		public boolean outputExplanations;
		public boolean computePropensity;
	}

	/**
	 * Reply to StartRequest; when ok is false, reason is copied into the exception that init
	 * throws.
	 */
	public static class StartResponse {
		public boolean ok;
		public String reason;
	}

	protected final List<String> codePaths = Lists.newArrayList();
	protected final Map<String, String> pluginResourcesEnv = new HashMap<>();
	protected AbstractLambdaPythonKernel kernel;
	protected ResponderKernelLink link;
	protected final ServiceGenContext ctx;
	protected final String kernelName;
	protected final boolean outputExplanations;
	protected final boolean computePropensity;
	protected final String modelFolderPath;
	protected final File codeEnvFolder;
	protected final PredictionEndpointConfig endpointConfig;
	protected AutoDelete kernelWorkDir;
	@Autowired
	protected LambdaContext lambdaContext;

	protected PredictionModelPredictionStep(PredictionEndpointConfig ep, ServiceGenContext ctx, File modelFolder) throws IOException {
		// Must run first, because lambdaContext is injected here and used below to create the work
		// directory.
		SpringUtils.getInstance().autowire(this);
		codePaths.addAll(ctx.getLibPathsInEndpointFolder(ep.id));
		File mlPluginsFolder = ctx.getMLPluginsFolder();
		MLPluginsService.MLPluginEnvInfo mlPluginEnvInfo = MLPluginsService.getPluginsLibsPath(mlPluginsFolder);
		// Plugin paths are appended after the endpoint's own library paths, so the resulting list
		// keeps that order.
		if (mlPluginEnvInfo.additionalPythonPaths != null && !mlPluginEnvInfo.additionalPythonPaths.isEmpty()) {
			codePaths.addAll(mlPluginEnvInfo.additionalPythonPaths);
		}
		if(mlPluginEnvInfo.pluginResourcesEnv != null) {
			pluginResourcesEnv.putAll(mlPluginEnvInfo.pluginResourcesEnv);
		}
		this.ctx = ctx;
		this.endpointConfig = ep;
		this.outputExplanations = ep.outputExplanations;
		this.computePropensity = ep.computePropensity;
		// Called during construction, before subclass fields are set, so getKernelNamePrefix must
		// not depend on them. Example: prefix "mlflowpyfuncpred-", service "s1", endpoint "e2" and
		// generation "g3" give "mlflowpyfuncpred-s1-e2-g3".
		this.kernelName =  getKernelNamePrefix() + ctx.getServiceId() + "-" + ep.id + "-" + ctx.getGenerationId();
		this.modelFolderPath = modelFolder.getAbsolutePath();
		this.codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "python-env-live");

		// A random 8-character suffix is added to the folder name after the prefix.
		this.kernelWorkDir = lambdaContext.getTempFolder("lambda-" + getKernelNamePrefix() + SecretKeyGenerator.generate(8));
		logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s",
				kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), ep.id, ctx.getGenerationId());
	}

	public abstract String getKernelNamePrefix();

	public abstract AbstractLambdaPythonKernel initializeKernel();

    public void init() throws Exception {
        // A fresh 16-character secret is generated for each link; the link must exist before
        // initializeKernel, because the subclasses hand it to their kernel.
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        try {
            kernel = initializeKernel();
            // The kernel is started before the StartRequest is sent, so the request and its reply
            // travel over the started kernel's link.
            kernel.start();
            StartResponse started = link.execute(new StartRequest(modelFolderPath, outputExplanations, computePropensity), StartResponse.class, "Failed to start prediction kernel");
            if (!started.ok) {
                throw new Exception("Failed to start prediction kernel: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            // The converted exception is built before cleanupResources, because cleanup kills the
            // kernel and sets the field to null.
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            cleanupResources();
            throw fe;
        } catch (Exception e) {
            cleanupResources();
            throw e;
        }
    }

    /**
     * Any failure here, including a null kernel when initializeKernel threw, is logged and does
     * not hide the exception that init rethrows.
     */
    private void cleanupResources() {
        try {
            // The link is closed and the kernel killed in separate tries, so if closing the link
            // throws, the kernel is still killed. The work directory is still removed.
            link.close();
        } catch (Exception ex) {
            logger.error("Failed to cleanup prediction kernel", ex);
        }
        try {
            kernel.killWithoutMercy();
        } catch (Exception ex) {
            logger.error("Failed to cleanup prediction kernel", ex);
        }
        try {
            kernelWorkDir.close();
        } catch (Exception e) {
            logger.error("Error cleaning kernel work directory", e);
        }

        // Nulling the fields makes a later destroy call skip link, kernel and work directory.
        link = null;
        kernel = null;
        kernelWorkDir = null;
    }

	@Override
	public void destroy() {
		if (link != null) {
			try {
				link.close();
			} catch (IOException e) {
				logger.error("Failed to close link to prediction kernel", e);
			}
			link = null;
		}
		if (kernel != null) {
			kernel.killNoWaitNoException(false);
			kernel = null;
		}
		if (kernelWorkDir != null) {
			kernelWorkDir.close();
		}
	}


	protected static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
