package com.daltetra.dip.security.process;

/** A started child process. */
public class IsolableProcess {
    private final Process process;

    /**
     * getProcess returns this same Process; nothing here waits for it or stops it.
     */
    public IsolableProcess(Process process) {
        this.process = process;
    }

    public Process getProcess() {
        return process;
    }
}
