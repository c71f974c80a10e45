/*
 * Starts a Python child process as a kernel and releases its worker pool when it ends. getCommand
 * appends "-m" and the subclass's module to the subclass's interpreter command. launch hands the
 * ProcessBuilder that DSSKernelBase.start prepared to createAndStartProcess, with the cgroup type
 * fixed at construction. createAndStartProcess puts the install folder's python directory ahead of
 * any existing PYTHONPATH, then launches through the process service. Requests are sent with
 * execute over the same link that the base class connects.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Python kernel: runs "python -m module" with $DKUINSTALLDIR/python first on its PYTHONPATH.
 * Callers send it requests through execute once started; its worker pool is closed when it ends.
 */
public abstract class SimplePythonKernel extends DSSKernelBase {
    /**
     * Kept here as well because the base class holds its own copy privately, and execute and
     * getLink need the link.
     */
    private final ResponderKernelLink link;
    private final GeneralSettingsDAO.CGrouppableProcessType cgroupType;
    private final boolean impersonate;
    private final WorkerPool workerPool;

    protected SimplePythonKernel(ResponderKernelLink link, File workDir, GeneralSettingsDAO.CGrouppableProcessType cgroupType,
                                 boolean impersonate, WorkerPool workerPool) {
        super(link, workDir);
        this.link = link;
        this.cgroupType = cgroupType;
        this.impersonate = impersonate;
        this.workerPool = workerPool;
    }

    /** Same as ResponderKernelLink.execute on the kernel's link. */
    public <T> T execute(Object request, Class<T> responseClass, String errorMessage) throws IOException {
        return link.execute(request, responseClass, errorMessage);
    }

    protected ResponderKernelLink getLink() {
        return link;
    }

    protected abstract String getPythonModule();

    /** The interpreter and its options. */
    protected abstract List<String> getPythonCmd();

    @Override
    protected List<String> getCommand() throws IOException {
        // A fresh list, so appending does not change the subclass's list; for example ["python3",
        // "-u"] becomes ["python3", "-u", "-m", module].
        List<String> cmd = new ArrayList<>(getPythonCmd());
        cmd.add("-m");
        cmd.add(getPythonModule());
        return cmd;
    }

    @Override
    protected IsolableProcess launch(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
        // The cgroup type always comes from the constructor; subclasses that call
        // createAndStartProcess directly may pass another.
        return createAndStartProcess(pb, cgroupType);
    }

    /** Subclasses adjust pb (the environment) before calling this, which starts the process. */
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        String installDir = System.getenv("DKUINSTALLDIR");
        if (installDir != null) {
            String dir = new File(installDir, "python").getAbsolutePath();
            String current = pb.environment().get("PYTHONPATH");
            // With DKUINSTALLDIR=/inst and PYTHONPATH=/x this gives /inst/python:/x on Unix; an
            // unset or empty PYTHONPATH gives just /inst/python. When DKUINSTALLDIR is unset,
            // PYTHONPATH is left untouched.
            pb.environment().put("PYTHONPATH", current == null || current.isEmpty() ? dir : dir + File.pathSeparator + current);
        }
        // The impersonate flag set at construction decides how the process service launches the
        // child.
        return SpringUtils.getBean(InsecureProcessesLaunchService.class).launch(pb, impersonate);
    }

    @Override
    protected void onKernelEnd() {
        // The base class runs this at most once, guarded by its ended flag, and logs any
        // RuntimeException it throws.
        workerPool.close();
    }
}
