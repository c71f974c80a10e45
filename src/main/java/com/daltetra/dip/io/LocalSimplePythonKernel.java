/*
 * The public constructor makes a temporary work folder with a random name part and passes it to
 * the private constructor. That constructor pairs the folder with a new link holding a freshly
 * generated secret and hands both to SimplePythonKernel. The folder is also kept as an AutoDelete,
 * so onKernelEnd, after the base class has run, can close the link and then remove the folder.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

/**
 * A Python kernel running "python -m pythonModule" on this machine, with a link and a work folder
 * (tmp/kernelTypeName/random) of its own, both released when it ends.
 */
public abstract class LocalSimplePythonKernel extends SimplePythonKernel {
    protected String envName;
    private final String pythonModule;
    private final AutoDelete ownWorkDir;

    /** impersonationTarget: always null on the API node. */
    public LocalSimplePythonKernel(AuthCtx authCtx, String projectKey, GeneralSettingsDAO.CGrouppableProcessType cgroupType,
                                   String envName, String pythonModule, boolean impersonate,
                                   UserImpersonationTarget impersonationTarget, boolean quiet, WorkerPool workerPool,
                                   String kernelTypeName) throws IOException {
        // The folder is created inside the this(...) call because no statement may come before it,
        // and the private constructor needs the same AutoDelete both as the work folder and to
        // delete it later.
        this(DSSTempUtils.getTempFolder(kernelTypeName, SecretKeyGenerator.generate(8)), projectKey, cgroupType, envName,
                pythonModule, impersonate, workerPool);
    }

    private LocalSimplePythonKernel(AutoDelete workDir, String projectKey, GeneralSettingsDAO.CGrouppableProcessType cgroupType,
                                    String envName, String pythonModule, boolean impersonate, WorkerPool workerPool) {
        super(new ResponderKernelLink(SecretKeyGenerator.generate(16)), workDir, cgroupType, impersonate, workerPool);
        this.ownWorkDir = workDir;
        this.envName = envName;
        this.pythonModule = pythonModule;
        // Without a project key the variable is left unset, not set to an empty value.
        if (projectKey != null) {
            kernelEnvVariables.put("DKU_CURRENT_PROJECT_KEY", projectKey);
        }
    }

    @Override
    protected String getPythonModule() {
        return pythonModule;
    }

    @Override
    protected void onKernelEnd() {
        super.onKernelEnd();
        try {
            getLink().close();
        } catch (IOException e) {
            logger.warn("Failed to close kernel link", e);
        }
        ownWorkDir.close();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.kernels.python");
}
