package com.daltetra.dip.kernels;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A child process serving requests over a ResponderKernelLink. start() runs the command in the
 * work folder with kernelEnvVariables and the link's port and secret in its environment
 * (DKU_KERNEL_LINK_PORT, DKU_KERNEL_LINK_SECRET), then waits for the child to connect. The
 * child's output (stdout and stderr) goes to the server log and to a log tail kept for error
 * reports.
 */
public abstract class DSSKernelBase {
    public static final String ENV_LINK_PORT = "DKU_KERNEL_LINK_PORT";
    public static final String ENV_LINK_SECRET = "DKU_KERNEL_LINK_SECRET";
    /**
     * The child has 2 minutes to connect and send the secret.
     */
    private static final long CONNECT_TIMEOUT_MS = 120000;
    /** How long a broken link may take to show up as a dead process. */
    private static final long DEATH_WAIT_MS = 2000;

    /**
     * start() copies this map into the environment, so entries added after start() have no effect
     * on the child.
     */
    protected final Map<String, String> kernelEnvVariables = new HashMap<>();
    protected final File workDir;
    private final ResponderKernelLink kernelLink;
    private final SmartLogTailBuilder logTail = new SmartLogTailBuilder();
    private final AtomicBoolean ended = new AtomicBoolean();
    private volatile Process process;
    private volatile Thread outputReader;

    protected DSSKernelBase(ResponderKernelLink link, File workDir) {
        this.kernelLink = link;
        this.workDir = workDir;
    }

    protected abstract List<String> getCommand() throws IOException;

    /** Starts the prepared process. */
    protected abstract IsolableProcess launch(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException;

    /** Called once when the process has ended or was killed (or killed before it started). */
    protected void onKernelEnd() {
    }

    public void start() throws IOException, DKUSecurityException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(getCommand());
        pb.directory(workDir);
        // stdout and stderr are merged so a single reader drains both; an undrained pipe can block
        // the child once it fills.
        pb.redirectErrorStream(true);
        // Added before the link variables, so those override any same-named entries here.
        pb.environment().putAll(kernelEnvVariables);
        // listen() opens the socket before launch, so the port already exists when the child
        // starts.
        pb.environment().put(ENV_LINK_PORT, Integer.toString(kernelLink.listen()));
        pb.environment().put(ENV_LINK_SECRET, kernelLink.getSecret());

        Process p = launch(pb).getProcess();
        // Stored before anything can fail, so the kill methods can reach the process.
        process = p;
        logger.info("Kernel started, pid " + p.pid());
        // The child sees end of input on stdin at once; requests come only over the link.
        p.getOutputStream().close();
        Thread reader = new Thread(() -> readOutput(p), "kernel-output-" + p.pid());
        // A daemon thread does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        outputReader = reader;
        // Runs however the process ends. end() makes sure onKernelEnd still runs only once.
        p.onExit().thenRun(() -> {
            logger.info("Kernel pid " + p.pid() + " exited with code " + p.exitValue());
            end();
        });

        // If this throws, the child is not killed here; callers such as
        // AbstractHuggingFaceKernelBuilder close the kernel.
        kernelLink.waitForConnection(CONNECT_TIMEOUT_MS, p::isAlive);
        logger.info("Kernel pid " + p.pid() + " connected");
    }

    private void readOutput(Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // The loop ends at EOF, when the child's output pipe closes.
            while ((line = r.readLine()) != null) {
                logTail.appendLine(line);
                logger.info("[kernel " + p.pid() + "] " + line);
            }
        } catch (IOException e) {
            logger.debug("Stopped reading the output of kernel " + p.pid() + ": " + e.getMessage());
        }
    }

    private void end() {
        // The exit callback, killWithoutMercy and killNoWaitNoException can all call end();
        // compareAndSet lets only the first one run onKernelEnd.
        if (ended.compareAndSet(false, true)) {
            try {
                onKernelEnd();
            } catch (RuntimeException e) {
                logger.warn("Failed to release the resources of a kernel", e);
            }
        }
    }

    /** The last lines the child wrote. */
    public String getLogTail() {
        return logTail.build();
    }

    /** Kills the process and its children, and waits for it to end. */
    public void killWithoutMercy() throws InterruptedException {
        Process p = process;
        if (p != null) {
            // Descendants are killed first, while they can still be found as children of a living
            // process.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                logger.warn("Kernel pid " + p.pid() + " still running after being killed");
            }
            // Lets the reader log the last output before resources are released.
            waitForOutput();
        }
        // Also runs when the process never started or the wait timed out; the guard in end()
        // prevents a second run.
        end();
    }

    /** Kills the process and its children; does not wait. Callers always pass gracefully=false. */
    public void killNoWaitNoException(boolean gracefully) {
        Process p = process;
        try {
            if (p != null) {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
            } else {
                // Only a kernel that never started ends here. Otherwise the exit callback calls
                // end() after the kill.
                end();
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to kill kernel", e);
        }
    }

    /**
     * When the link broke because the process died, an exception that says so, with the exit code
     * and the log tail; otherwise e itself.
     */
    public IOException maybeRethrowAsProcessDied(SocketBlockLinkException e) {
        Process p = process;
        // A kernel-side error means the link itself still works.
        if (p == null || e instanceof SocketBlockLinkKernelException) {
            return e;
        }
        try {
            // If the process is still alive after 2 s, the failure is not put down to its death.
            if (!p.waitFor(DEATH_WAIT_MS, TimeUnit.MILLISECONDS)) {
                return e;
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return e;
        }
        // Waits for the reader so the tail holds the child's last lines.
        waitForOutput();
        e.withLogTail(this);
        // exitValue is defined here because waitFor returned true.
        return new IOException("Kernel process died (exit code " + p.exitValue() + "): " + e.getMessage(), e);
    }

    private void waitForOutput() {
        Thread reader = outputReader;
        if (reader != null) {
            try {
                reader.join(DEATH_WAIT_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.kernels");
}
