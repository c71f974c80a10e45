/*
 * Runs the MLflow pyfunc scoring server as a Python kernel and lets the caller inject extra
 * environment variables into the kernel process. Every other constructor argument is passed
 * straight to the base kernel. Just before the process starts, the stored map is merged into the
 * ProcessBuilder's environment and the base class then creates and starts the process.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MLFlowPyfuncPredictionKernel extends AbstractLambdaPythonKernel {

	/**
	 * May be null, and in that case the process keeps the environment it already had.
	 */
	private Map<String, String> additionalEnvVars;

	public MLFlowPyfuncPredictionKernel(ResponderKernelLink responderKernelLink,
			ServiceGenContext ctx, String endpointId, List<String> userCodePaths,
			File codeEnvFolder, Map<String, String> additionalEnvVars, File kernelWorkDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
		super(responderKernelLink, ctx, endpointId, userCodePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType);
		this.additionalEnvVars = additionalEnvVars;
	}
		
	/**
	 * Module name that this kernel supplies to the base Python kernel class.
	 */
	protected String getPythonModule() {
		return "daltetra.apinode.predict.mlflowpyfuncserver";
	}
	
	@Override
	protected IsolableProcess createAndStartProcess(ProcessBuilder pb,
			GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
			throws DKUSecurityException, IOException, InterruptedException {
		// putAll replaces any inherited variable with the same name, so the values given to the
		// constructor take precedence.
		if(additionalEnvVars != null) pb.environment().putAll(additionalEnvVars);
		return super.createAndStartProcess(pb, cgrouppableProcessType);
	}

}
