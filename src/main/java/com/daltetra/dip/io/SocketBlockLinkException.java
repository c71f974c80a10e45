/*
 * An IOException for link failures that can carry a kernel's log tail, which getMessage appends
 * unless the application hides error log tails.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.kernels.DSSKernelBase;

import java.io.IOException;

/** A failure of the link to a kernel; its message ends with the kernel's log tail once attached. */
public class SocketBlockLinkException extends IOException {
    private static final long serialVersionUID = 1L;
    private String logTail;

    public SocketBlockLinkException(String message) {
        super(message);
    }

    public SocketBlockLinkException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Copies the tail as it is now, so later kernel output is not included; a null kernel keeps
     * any earlier tail. Returns this so it can be used inside a throw.
     */
    public SocketBlockLinkException withLogTail(DSSKernelBase kernel) {
        if (kernel != null) {
            logTail = kernel.getLogTail();
        }
        return this;
    }

    @Override
    public String getMessage() {
        // Also skips an empty tail, so the message never ends with a bare header.
        if (logTail == null || logTail.isEmpty() || DKUApp.hideErrorLogTails()) {
            return super.getMessage();
        }
        return super.getMessage() + "\nKernel log tail:\n" + logTail;
    }
}
