package com.daltetra.dip.io;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An R kernel on a link given by the caller: writes the script to the work folder and runs it
 * with R, the link's secret and the ticket (DKU_API_TICKET) in its environment.
 */
public abstract class AbstractImpersonableSecretProtectedRKernel<L extends ResponderKernelLink> extends DSSKernelBase {
    private final boolean impersonate;

    /** impersonationTarget and extraEnv: always null on the API node; no cgroups here. */
    protected AbstractImpersonableSecretProtectedRKernel(L link, GeneralSettingsDAO.CGrouppableProcessType cgroupType,
            String ticket, boolean quiet, File workDir, boolean impersonate, UserImpersonationTarget impersonationTarget,
            AuthCtx authCtx, Map<String, String> extraEnv) {
        super(link, workDir);
        this.impersonate = impersonate;
        // start() copies kernelEnvVariables into the process environment, and that map rejects
        // null values, so ticket must not be null or start() fails.
        kernelEnvVariables.put("DKU_API_TICKET", ticket);
    }

    /** The text of the R script the kernel runs. */
    protected abstract String getRScript() throws IOException;

    /** The R binary. */
    protected abstract List<String> getRCmd();

    @Override
    protected List<String> getCommand() throws IOException {
        // The script is written on every getCommand call and replaces any kernel.R already in the
        // work folder; workDir must already exist.
        File script = new File(workDir, "kernel.R");
        Files.write(script.toPath(), getRScript().getBytes(StandardCharsets.UTF_8));
        List<String> cmd = new ArrayList<>(getRCmd());
        // --slave hides R's banner and echo. --no-save and --no-restore keep R from writing or
        // loading a workspace image in the work folder.
        cmd.add("--slave");
        cmd.add("--no-save");
        cmd.add("--no-restore");
        cmd.add("-f");
        // An absolute path keeps the command independent of the child's working directory.
        cmd.add(script.getAbsolutePath());
        return cmd;
    }

    @Override
    protected IsolableProcess launch(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        // Unlike SimplePythonKernel, no cgroup type is passed on.
        return createAndStartProcess(pb);
    }

    /** Subclasses adjust pb (the environment) before calling this, which starts the process. */
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        return SpringUtils.getBean(InsecureProcessesLaunchService.class).launch(pb, impersonate);
    }
}
