package com.daltetra.dip.io;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Python kernel running "python -m pythonModule" on this machine, with a link and a work folder
 * (tmp/kernelTypeName/random) of its own; both, and its worker pool, are released when it ends.
 */
public class LocalSimplePythonKernel extends SimplePythonKernel {
    protected String envName;
    private final String pythonModule;
    private final GeneralSettingsDAO.CGrouppableProcessType cgroupType;
    private final boolean impersonate;
    private final WorkerPool workerPool;
    private final AutoDelete ownWorkDir;

    /** projectKey, envName and impersonationTarget may be null (none on the API node). */
    public LocalSimplePythonKernel(AuthCtx authCtx, String projectKey, GeneralSettingsDAO.CGrouppableProcessType cgroupType,
                                   String envName, String pythonModule, boolean impersonate,
                                   UserImpersonationTarget impersonationTarget, boolean quiet, WorkerPool workerPool,
                                   String kernelTypeName) throws IOException {
        this(DSSTempUtils.getTempFolder(kernelTypeName, SecretKeyGenerator.generate(8)), projectKey, cgroupType, envName,
                pythonModule, impersonate, quiet, workerPool);
    }

    private LocalSimplePythonKernel(AutoDelete workDir, String projectKey, GeneralSettingsDAO.CGrouppableProcessType cgroupType,
                                    String envName, String pythonModule, boolean impersonate, boolean quiet, WorkerPool workerPool) {
        super(new ResponderKernelLink(SecretKeyGenerator.generate(16)), workDir, quiet);
        this.ownWorkDir = workDir;
        this.envName = envName;
        this.pythonModule = pythonModule;
        this.cgroupType = cgroupType;
        this.impersonate = impersonate;
        this.workerPool = workerPool;
        if (projectKey != null) {
            kernelEnvVariables.put("DKU_CURRENT_PROJECT_KEY", projectKey);
        }
    }

    /** The interpreter and its options. */
    protected List<String> getPythonCmd() {
        return defaultPythonCmd();
    }

    @Override
    protected List<String> getCommand() {
        List<String> cmd = new ArrayList<>(getPythonCmd());
        cmd.add("-m");
        cmd.add(pythonModule);
        return cmd;
    }

    @Override
    protected IsolableProcess launch(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        return createAndStartProcess(pb, cgroupType);
    }

    /** Subclasses adjust pb (the environment) before calling this, which starts the process. */
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        addInstallPythonPath(pb);
        return SpringUtils.getBean(InsecureProcessesLaunchService.class).launch(pb, impersonate);
    }

    @Override
    protected void onKernelEnd() {
        try {
            getLink().close();
        } catch (IOException e) {
            logger.warn("Failed to close kernel link", e);
        }
        ownWorkDir.close();
        if (workerPool != null) {
            workerPool.close();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.kernels.python");
}
