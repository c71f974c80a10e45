/*
 * Holds the fields an error reply is serialized from. It is built either from a type and a message
 * or from a Throwable: the Throwable's cause chain is flattened into detailedMessage, and its
 * stack trace is added only when asked for. withCode adds a message code's code and title, and
 * APIErrorException carries a prepared error up to the code that answers it.
 */
package com.daltetra.common.server;

import com.daltetra.dip.coremodel.InfoMessage;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.exception.ExceptionUtils;

/** The JSON body of an error reply. */
public class APIError {
    public String errorType;
    public String message;
    public String detailedMessage;
    public String stackTrace;
    public String title;
    public String code;
    public JsonObject payload;

    public APIError(String errorType, String message) {
        this.errorType = errorType;
        this.message = message;
        this.detailedMessage = message;
    }

    public APIError(Throwable t, boolean withStack) {
        // errorType is the fully qualified class name of the throwable.
        this(t.getClass().getName(), t.getMessage());
        // String.valueOf writes a null message as "null". For example, IOException("x") caused by
        // IllegalStateException("y") gives "x, caused by: IllegalStateException: y".
        StringBuilder sb = new StringBuilder(String.valueOf(t.getMessage()));
        for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
            sb.append(", caused by: ").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
        }
        this.detailedMessage = sb.toString();
        if (withStack) {
            this.stackTrace = ExceptionUtils.getStackTrace(t);
        }
    }

    /**
     * Returns this, so that it can be chained after a constructor.
     */
    public APIError withCode(InfoMessage.MessageCode code) {
        this.code = code.getCode();
        this.title = code.getCodeTitle();
        return this;
    }

    /** Raised to answer a prepared APIError as is. */
    public static class APIErrorException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final APIError error;

        public APIErrorException(APIError error) {
            super(error.message);
            this.error = error;
        }
    }
}
