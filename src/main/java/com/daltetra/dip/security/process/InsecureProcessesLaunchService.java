package com.daltetra.dip.security.process;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

/** Starts child processes as the server's own user: no impersonation, no cgroup. */
public class InsecureProcessesLaunchService {

    public IsolableProcess launch(ProcessBuilder pb, boolean impersonate) throws DKUSecurityException, IOException {
        // Refused rather than ignored, since running as the server's user is not what the caller
        // asked for.
        if (impersonate) {
            throw new DKUSecurityException("Cannot run a process as another user: processes run as the server's user");
        }
        // Logged before start, so a command that fails to start still appears.
        logger.infoV("Starting process %s in %s", pb.command(), pb.directory());
        return new IsolableProcess(pb.start());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.processes");
}
