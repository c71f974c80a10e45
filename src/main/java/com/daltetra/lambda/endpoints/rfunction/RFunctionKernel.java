/*
 * Describes the R kernel that runs a user function: the R script it runs and the JSON messages
 * exchanged with it. A start handshake carries the function name, the argument style, the code
 * file and the resource folders, and then each call gets one reply. Per-call requests use
 * PyFunctionKernel.FunctionRequest, since no request class is declared here.
 */
package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.kernels.AbstractLambdaRKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RFunctionKernel extends AbstractLambdaRKernel {

    public RFunctionKernel(
            ResponderKernelLink link, 
            ServiceGenContext ctx, 
            List<String> userCodePaths,
            File codeEnvFolder,
            File kernelWorkDir,
            boolean impersonate,
            GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        // Unlike the Python kernel, no endpoint id is passed to the base class.
        super(link, ctx, userCodePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType);
    }

    @Override
    protected String getRScript() throws IOException {
        // Reads the server script from the apinode R resources as UTF-8 on every call. A read
        // failure surfaces as an IOException.
        return DKUFileUtils.readFileToStringUTF8(DKUApp.getResourceFile("apinode", "R", "single-function-server.R"));
    }


    /* Messages */
    public static class StartRequest {
        public final String codeFilePath;
        /**
         * Taken from the endpoint config when the pipeline starts, and fixed for that kernel's
         * lifetime.
         */
        public final boolean passArgumentsAsList;
        public final List<String> resourceFolderPaths;
        public final String functionName;

        public StartRequest(String functionName, boolean passArgumentsAsList, File codeFilePath, List<String> resourceFolderPaths) {
            this.functionName = functionName;
            this.passArgumentsAsList = passArgumentsAsList;
            // Turned into an absolute path string when the request is built.
            this.codeFilePath = codeFilePath.getAbsolutePath();
            this.resourceFolderPaths = resourceFolderPaths;
        }
    }

    public static class StartResponse {
        public boolean ok;
        public String reason;
    }

    public static class FunctionResponse {
        public boolean ok;
        public String reason;
        /**
         * resp absent or JSON null means an empty response. reason is read only when ok is false.
         */
        public JsonElement resp;
        public long execTimeUS;
    }

}
