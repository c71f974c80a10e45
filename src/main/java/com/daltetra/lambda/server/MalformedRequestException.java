package com.daltetra.lambda.server;

/** A request that does not have the expected form (HTTP 400). */
public class MalformedRequestException extends RuntimeException {
    /**
     * Fixed because exceptions are Serializable through Throwable.
     */
    private static final long serialVersionUID = 1L;

    public MalformedRequestException(String message) {
        super(message);
    }
}
