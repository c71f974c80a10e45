package com.daltetra.dip.io;

import com.daltetra.dip.DKUApp;

/** The kernel answered a request with an error; the message carries its type, message and traceback. */
public class SocketBlockLinkKernelException extends SocketBlockLinkException {
    private static final long serialVersionUID = 1L;

    public SocketBlockLinkKernelException(String errorMessage, String errorType, String kernelMessage, String traceback) {
        // Null parts read as "null", for example "Failed: null: null". The traceback goes on its
        // own line unless stacks are hidden.
        super(errorMessage + ": " + errorType + ": " + kernelMessage
                + (traceback == null || traceback.isEmpty() || DKUApp.hideErrorStacks() ? "" : "\n" + traceback));
    }
}
