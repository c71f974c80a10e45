package com.daltetra.dip.io;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Python kernel on a link given by the caller: runs "python -m module" with the link's secret,
 * the ticket (DKU_API_TICKET) and the code env's resource variables in its environment. Its worker
 * pool is closed when the kernel ends.
 */
public abstract class AbstractImpersonableSecretProtectedPythonKernel<L extends ResponderKernelLink> extends DSSKernelBase {
    protected final L link;
    private final GeneralSettingsDAO.CGrouppableProcessType cgroupType;
    private final boolean impersonate;
    private final String envName;
    private final WorkerPool workerPool;

    /** projectKey, envName, impersonationTarget and extraEnv may be null (none on the API node). */
    protected AbstractImpersonableSecretProtectedPythonKernel(L link, GeneralSettingsDAO.CGrouppableProcessType cgroupType,
            String ticket, String projectKey, boolean quiet, String envName, File workDir, boolean impersonate,
            UserImpersonationTarget impersonationTarget, AuthCtx authCtx, Map<String, String> extraEnv, WorkerPool workerPool) {
        super(link, workDir, quiet);
        this.link = link;
        this.cgroupType = cgroupType;
        this.impersonate = impersonate;
        this.envName = envName;
        this.workerPool = workerPool;
        if (ticket != null) {
            kernelEnvVariables.put("DKU_API_TICKET", ticket);
        }
        if (projectKey != null) {
            kernelEnvVariables.put("DKU_CURRENT_PROJECT_KEY", projectKey);
        }
        if (extraEnv != null) {
            kernelEnvVariables.putAll(extraEnv);
        }
    }

    protected abstract String getPythonModule();

    /** The interpreter and its options. */
    protected List<String> getPythonCmd() {
        return defaultPythonCmd();
    }

    protected Map<String, String> getCodeEnvResourcesEnvVariables() throws IOException {
        return new HashMap<>();
    }

    @Override
    protected List<String> getCommand() throws IOException {
        List<String> cmd = new ArrayList<>(getPythonCmd());
        cmd.add("-m");
        cmd.add(getPythonModule());
        return cmd;
    }

    @Override
    protected IsolableProcess launch(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        pb.environment().putAll(getCodeEnvResourcesEnvVariables());
        logger.infoV("Starting Python kernel %s%s", getPythonModule(), envName != null ? " in code env " + envName : "");
        return createAndStartProcess(pb, cgroupType);
    }

    /** Subclasses adjust pb (the environment) before calling this, which starts the process. */
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        addInstallPythonPath(pb);
        return SpringUtils.getBean(InsecureProcessesLaunchService.class).launch(pb, impersonate);
    }

    @Override
    protected void onKernelEnd() {
        if (workerPool != null) {
            workerPool.close();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.kernels.python");
}
