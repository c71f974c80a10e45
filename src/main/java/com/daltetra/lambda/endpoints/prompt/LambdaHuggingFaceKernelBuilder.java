/*
 * Supplies the Python kernel for local HuggingFace models served by a lambda endpoint.
 * instantiateKernel starts the HuggingFace server module with the endpoint's library paths and
 * uses the endpoint's "python-env-live" folder as the code environment. Impersonation and the
 * cgroup process type are turned on only when running as a dev lambda server.
 */
package com.daltetra.lambda.endpoints.prompt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.llm.local.AbstractHuggingFaceKernelBuilder;
import com.daltetra.dip.llm.local.HuggingFaceKernelClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.io.LambdaSimplePythonKernel;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LambdaHuggingFaceKernelBuilder extends AbstractHuggingFaceKernelBuilder {

	private final ServiceGenContext ctx;
	private final String endpointId;

	public LambdaHuggingFaceKernelBuilder(ServiceGenContext ctx, String endpointId) {
		this.ctx = ctx;
		this.endpointId = endpointId;
	}

	@Override
	protected SimplePythonKernel instantiateKernel(AuthCtx authCtx, String projectKey, HuggingFaceKernelClient.StartCommand startCommand, String kernelId) throws IOException {
		boolean impersonate = ApplicationConfigurator.isDevLambdaServer();
		// Outside a dev lambda server this is null, so no cgroup process type is applied.
		GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType = ApplicationConfigurator.isDevLambdaServer()?GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER:null;
		List<String> codePaths = ctx.getLibPathsInEndpointFolder(endpointId);
		File codeEnvFolder = ctx.getFileInEndpointFolder(endpointId, "python-env-live");
		return new LambdaSimplePythonKernel("daltetra.huggingface.server", ctx, endpointId, impersonate, cGrouppableProcessType, codePaths, codeEnvFolder);
	}



}
