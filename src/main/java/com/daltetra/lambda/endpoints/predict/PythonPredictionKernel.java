/*
 * Starts the Python prediction server process for a service endpoint, reusing the base Python
 * kernel launch and adding extra environment variables just before the process starts.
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

/** Service-gen side of a Python prediction model server */
public class PythonPredictionKernel extends AbstractLambdaPythonKernel {

    /**
     * Null means no extra variables; otherwise its entries override inherited variables with the
     * same name, since putAll replaces existing keys.
     */
    private Map<String, String> additionalEnvVars;

    public PythonPredictionKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId, List<String> userCodePaths,
            File codeEnvFolder, Map<String, String> additionalEnvVars, File kernelWorkDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, ctx, endpointId, userCodePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType);
        this.additionalEnvVars = additionalEnvVars;
    }

    @Override
    protected String getPythonModule() {
        // Module that the base kernel runs in the child Python process.
        return "daltetra.apinode.predict.server";
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        if (additionalEnvVars != null) {
            // The variables are applied before delegating because the environment can no longer
            // change once the process has started.
            pb.environment().putAll(additionalEnvVars);
        }
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }
}
