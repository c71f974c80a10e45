/*
 * Describes the Python kernel that runs a user function: the module it runs, and the JSON message
 * shapes exchanged over its link. A start handshake comes first, then one request and one reply
 * per call.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

public class PyFunctionKernel extends AbstractLambdaPythonKernel {

    public PyFunctionKernel(
            ResponderKernelLink link, 
            ServiceGenContext ctx, 
            String endpointId, 
            List<String> userCodePaths,
            File codeEnvFolder,
            File kernelWorkDir,
            boolean impersonate,
            GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, ctx, endpointId, userCodePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType);
    }

    @Override
    protected String getPythonModule() {
        // Name of the Python module this kernel runs.
        return "daltetra.apinode.predict.functionserver";
    }

    /* Messages */
    public static class StartRequest {
        public final String codeFilePath;
        public final List<String> resourceFolderPaths;
        public final String functionName;
        public StartRequest(String functionName, File codeFilePath, List<String> resourceFolderPaths) {
            this.functionName = functionName;
            // Turned into an absolute path string when the request is built.
            this.codeFilePath = codeFilePath.getAbsolutePath();
            this.resourceFolderPaths = resourceFolderPaths;
        }
    }
    
    public static class StartResponse {
        public boolean ok;
        public String reason;
    }

    public static class FunctionRequest {
        /**
         * params holds the caller's JSON input. usedAPIKey is the plain key, or null when the call
         * had none.
         */
        public JsonObject params;
        public String usedAPIKey;
    }

    public static class FunctionResponse {
        public boolean ok;
        public String reason;
        /**
         * resp may be absent or JSON null, which the handlers report as an empty response. reason
         * is read only when ok is false, and execTimeUS is copied into the timing as is.
         */
        public JsonElement resp;
        public long execTimeUS;
    }

}
