/*
 * Runs a local Python kernel from an environment in the global code-env cache rather than from a
 * per-endpoint folder. The constructor gives the parent a no-auth context, a placeholder project
 * key and a worker pool that LambdaWorkerService builds for userCodePaths. The same paths are kept
 * so that createAndStartProcess can add them to the Python path before the parent starts a
 * process. getPythonCmd supplies the interpreter that the parent launches.
 */
package com.daltetra.lambda.io;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.distributed.workers.LambdaWorkerService;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Create python kernels for code in global code-envs cache
 */
public class LambdaGlobalCachePythonKernel extends LocalSimplePythonKernel {

    private final List<String> userCodePaths;

    public LambdaGlobalCachePythonKernel(String envName, String pythonPackage, List<String> userCodePaths) throws IOException {
        super(DSSAuthCtx.newNone(),
                "__DKU_PLACEHOLDER_APINODE_PROJECTKEY__",
                null,
                envName,
                pythonPackage,
                false,
                null,
                false,
                SpringUtils.getBean(LambdaWorkerService.class).createGlobalCodeEnvCacheWorkerPool(userCodePaths),
                "lambda-global-cache-python-kernel");
        this.userCodePaths = userCodePaths;
    }

    protected List<String> getPythonCmd() {
        // Resolves to $DKU_LAMBDA_HOME/global-code-envs-cache/<envName>/env/bin/python, for
        // example /opt/lambda/global-code-envs-cache/py39/env/bin/python when DKU_LAMBDA_HOME is
        // /opt/lambda and envName is py39; if the variable is unset, getenv returns null and
        // Paths.get throws.
        final String pythonBin = Paths.get(System.getenv("DKU_LAMBDA_HOME"), "global-code-envs-cache", envName, "env", "bin", "python").toString();
        logger.error("Using python from: " + pythonBin);
        final List<String> cmd = new ArrayList<>();
        cmd.add(pythonBin);
        cmd.add("-u"); // sets stdout and stderr unbuffered
        return cmd;
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        AbstractLambdaPythonKernel.setPythonPath(pb, userCodePaths);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.io");

}
