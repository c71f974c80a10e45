/*
 * Builds the command, environment and worker pool for a Python kernel process on the API node,
 * then hands process startup to the inherited kernel. The constructor gives the superclass a fresh
 * ticket and a worker pool for the endpoint and user code paths, then adds the intercom secret to
 * the inherited kernelEnvVariables. At startup, createAndStartProcess extends PYTHONPATH with the
 * user code paths and sets the service identity variables on the ProcessBuilder before the
 * superclass launches it. The public static helpers use no instance state, so they can be called
 * without a kernel.
 */
package com.daltetra.kernels;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.distributed.workers.LambdaWorkerService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractLambdaPythonKernel extends AbstractImpersonableSecretProtectedPythonKernel<ResponderKernelLink> {

    /**
     * Passed to the worker pool at construction and appended to PYTHONPATH at each process start;
     * blank entries are skipped.
     */
    private final List<String> userCodePaths;
    private final File codeEnvFolder;
    private final ServiceGenContext ctx;

    protected AbstractLambdaPythonKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId,
                                         List<String> userCodePaths, File codeEnvFolder, File kernelWorkDir, boolean impersonate,
                                         GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        // The ticket and worker pool are built inline because Java requires the super call first,
        // so no fields of this object can be used yet.
        super(link, cGrouppableProcessType,
                SpringUtils.getBean(APITicketService.class).createTicket(DSSAuthCtx.newNone(), null, null),
                null, false, null, kernelWorkDir, impersonate, null, DSSAuthCtx.newNone(), null,
                SpringUtils.getBean(LambdaWorkerService.class).createWorkerPool(ctx, endpointId, userCodePaths)
        );
        this.ctx = ctx;
        this.userCodePaths = userCodePaths;
        this.codeEnvFolder = codeEnvFolder;
        // Written after super returns, because the inherited map cannot be reached before then.
        this.kernelEnvVariables.put("LAMBDA_INTERCOM_API_SECRET",
                SpringUtils.getBean(LambdaIntercomApiSecretAuthService.class).getInternalApiSecret());
    }

    @Override
    protected List<String> getPythonCmd() {
        return buildPythonCmd(codeEnvFolder);
    }

    @Override
    protected Map<String, String> getCodeEnvResourcesEnvVariables() throws IOException {
        // Looks for codeEnvFolder/desc/actual/resources_env.json.
        File resourcesEnvVariablesFile = DKUFileUtils.getWithin(codeEnvFolder, "desc", "actual", "resources_env.json");
        if (resourcesEnvVariablesFile.exists()) {
            CodeEnvModel.CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvVariablesFile, CodeEnvModel.CodeEnvResourcesEnvVariables.class);
            // Values are resolved against the code env's own "resources" folder.
            return resourcesEnvVariables.resolve(DKUFileUtils.getWithin(codeEnvFolder, "resources"));
        } else {
            // With no descriptor file, no extra variables are added; the empty map is mutable.
            return new HashMap<>();
        }
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // Both steps must run before super starts the process, because changes to the builder's
        // environment after launch do not reach the child.
        setPythonPath(pb, userCodePaths);
        setApiServiceEnvVars(pb, ctx);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    public static void setApiServiceEnvVars(ProcessBuilder pb, ServiceGenContext ctx) {
        pb.environment().put("DKU_CURRENT_APISERVICE", ctx.getServiceId());
        pb.environment().put("DKU_CURRENT_APISERVICE_GENERATION", ctx.getGenerationId());
        pb.environment().put("IS_LAMBDA_SERVER", "true");
    }

    public static List<String> buildPythonCmd(File codeEnvFolder) {
        List<String> cmd = new ArrayList<>();
        // Falls back to DKUPYTHONBIN when the folder is null, is not a directory, or has no
        // env/bin/python file.
        if (codeEnvFolder != null && codeEnvFolder.isDirectory() && new File(codeEnvFolder, "env/bin/python").isFile()) {
            cmd.add(new File(codeEnvFolder, "env/bin/python").getAbsolutePath());
        } else {
            String pythonBin = System.getenv("DKUPYTHONBIN");
            // An Error rather than an exception is thrown when neither interpreter source is
            // available.
            if (pythonBin == null) throw new Error("environment variable DKUPYTHONBIN not defined");
            cmd.add(new File(pythonBin).getAbsolutePath());
        }
        // Python's -u flag runs the interpreter unbuffered, so output is not held back in buffers.
        cmd.add("-u");
        return cmd;
    }

    public static void setPythonPath(final ProcessBuilder pb, List<String> paths) {
        String pythonPath = System.getenv("PYTHONPATH");
        if (pythonPath == null) {
            pythonPath = "";
        }
        StringBuilder pythonPathBuilder = new StringBuilder(pythonPath);
        for (String s:paths) {
            if (!StringUtils.isBlank(s)) {
                // Each non-blank path is appended after a platform separator, so the string may
                // begin with separators.
                pythonPathBuilder.append(File.pathSeparator).append(s);
            }
        }

        pythonPath = pythonPathBuilder.toString();
        // Strips every leading separator; for example, with PYTHONPATH unset and paths ["", "/a",
        // "/b"] on Unix the builder holds ":/a:/b", which becomes "/a:/b".
        while (pythonPath.startsWith(File.pathSeparator)) {
            pythonPath = pythonPath.substring(File.pathSeparator.length());
        }
        // When nothing but blanks remains, PYTHONPATH is left unchanged in the builder.
        if (!StringUtils.isBlank(pythonPath)) {
            pb.environment().put("PYTHONPATH", pythonPath);
        }
    }
}
