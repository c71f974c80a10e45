package com.daltetra.dip.io;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.process.IsolableProcess;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A Python kernel on a link given by the caller, with the ticket (DKU_API_TICKET) and the code
 * env's resource variables in its environment.
 */
public abstract class AbstractImpersonableSecretProtectedPythonKernel<L extends ResponderKernelLink> extends SimplePythonKernel {

    /** projectKey, envName, impersonationTarget and extraEnv: always null on the API node. */
    protected AbstractImpersonableSecretProtectedPythonKernel(L link, GeneralSettingsDAO.CGrouppableProcessType cgroupType,
            String ticket, String projectKey, boolean quiet, String envName, File workDir, boolean impersonate,
            UserImpersonationTarget impersonationTarget, AuthCtx authCtx, Map<String, String> extraEnv, WorkerPool workerPool) {
        super(link, workDir, cgroupType, impersonate, workerPool);
        kernelEnvVariables.put("DKU_API_TICKET", ticket);
    }

    /**
     * Called on every launch; an IOException stops the process from starting.
     */
    protected abstract Map<String, String> getCodeEnvResourcesEnvVariables() throws IOException;

    @Override
    protected IsolableProcess launch(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        // Added before super.launch starts the process; these values replace any of the same name
        // already in pb's environment.
        pb.environment().putAll(getCodeEnvResourcesEnvVariables());
        return super.launch(pb);
    }
}
