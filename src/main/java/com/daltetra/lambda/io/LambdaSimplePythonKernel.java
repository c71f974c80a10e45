/*
 * Runs a local Python kernel for one endpoint of an API service, using an interpreter from the
 * given code-env folder. The constructor gives the parent a no-auth context, the caller's cgroup
 * type and impersonation flag, and a worker pool that LambdaWorkerService builds for the service
 * context, the endpoint and userCodePaths. It then adds the internal intercom secret to the
 * kernel's environment variables. The context and code paths are kept so that
 * createAndStartProcess can apply the Python path and the API service variables to each
 * ProcessBuilder before the parent starts it.
 */
package com.daltetra.lambda.io;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.distributed.workers.LambdaWorkerService;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Create python kernels for code in code-envs cache
 */
public class LambdaSimplePythonKernel extends LocalSimplePythonKernel {

    private final List<String> userCodePaths;
    private final File codeEnvFolder;
    private final ServiceGenContext ctx;

    public LambdaSimplePythonKernel(String pythonPackage,
                                    ServiceGenContext ctx,
                                    String endpointId,
                                    boolean impersonate,
                                    GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType,
                                    List<String> userCodePaths,
                                    File codeEnvFolder) throws IOException {
        super(DSSAuthCtx.newNone(),
                null,
                cGrouppableProcessType,
                null,
                pythonPackage,
                impersonate,
                null,
                false,
                SpringUtils.getBean(LambdaWorkerService.class).createWorkerPool(ctx, endpointId, userCodePaths),
                "lambda-simple-python-kernel");
        this.ctx = ctx;
        this.userCodePaths = userCodePaths;
        this.codeEnvFolder = codeEnvFolder;
        // kernelEnvVariables is inherited, so it can only be filled after super() returns; the
        // secret is fetched once here, at construction.
        this.kernelEnvVariables.put("LAMBDA_INTERCOM_API_SECRET", SpringUtils.getBean(LambdaIntercomApiSecretAuthService.class).getInternalApiSecret());
    }

    protected List<String> getPythonCmd() {
        return AbstractLambdaPythonKernel.buildPythonCmd(codeEnvFolder);
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // Both environment steps edit pb in place and must run before the parent call, which
        // starts the process.
        AbstractLambdaPythonKernel.setPythonPath(pb, userCodePaths);
        AbstractLambdaPythonKernel.setApiServiceEnvVars(pb, ctx);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

}
