package com.daltetra.lambda.model.api;

import com.google.gson.JsonElement;

/** Reply of a Python or R function endpoint. */
public class FunctionResponse {
    /** Microseconds. */
    public static class Timing {
        public long wait;
        public long execution;
        /** Time spent in the user's function, as measured by the kernel. */
        public long functionInternal;
    }

    /** What the function returned; absent when it returned nothing (see responseIsEmpty). */
    public JsonElement response;
    /**
     * When true, response is absent rather than a JSON null.
     */
    public boolean responseIsEmpty;
    /**
     * Not null on a new reply, so the timings can be set without a check.
     */
    public Timing timing = new Timing();
    public ResponseElements.Context apiContext;
}
