/*
 * Python kernel process for a custom prediction endpoint, plus the start handshake messages sent
 * over its link. The caller sends a StartRequest naming the model type, code file and resource
 * folder, and reads back a StartResponse. Process launch is handled by AbstractLambdaPythonKernel,
 * and this class only names the module to run.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.Validate;

public class CustomPythonPredictionKernel extends AbstractLambdaPythonKernel {

    public CustomPythonPredictionKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId,
                                        List<String> userCodePaths,
                                        File codeEnvFolder, File kernelWorkDir, boolean impersonate,
                                        GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, ctx, endpointId, userCodePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType);
    }

    /**
     * Module passed to the base class to run in the kernel process.
     */
    protected String getPythonModule() {
        return "daltetra.apinode.predict.customserver";
    }

    public static class StartRequest {
        public final CustomPythonPredictionEndpointConfig.CustomModelType modelType;
        public final String codeFilePath;
        public final String resourceFolderPath;

        /**
         * Validate.notNull throws IllegalArgumentException on a null modelType; only the first
         * resource folder is sent, and an empty list yields null.
         */
        public StartRequest(CustomPythonPredictionEndpointConfig.CustomModelType modelType, File codeFilePath, List<String> resourceFolderPaths) {
            Validate.notNull(modelType);
            this.modelType = modelType;
            this.codeFilePath = codeFilePath.getAbsolutePath();
            this.resourceFolderPath = resourceFolderPaths.isEmpty() ? null : resourceFolderPaths.get(0);
        }
    }

    public static class StartResponse {
        public boolean ok;
        public String reason;
    }


}
