package com.daltetra.common.server;

/** An error as written to a file for whoever launched the process. */
public class SerializedError extends APIError {
    public SerializedError(Throwable t, boolean withStack) {
        // Same content as an APIError. Only the type differs.
        super(t, withStack);
    }
}
