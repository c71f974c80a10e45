package com.daltetra.dip.utils;

import org.apache.log4j.NDC;

/** Builds caller errors and keeps a context stack (the log4j NDC) for log lines. */
public class ErrorContext {
    public static IllegalArgumentException iae(String message) {
        return new IllegalArgumentException(message);
    }

    public static IllegalArgumentException iae(String message, Throwable cause) {
        return new IllegalArgumentException(message, cause);
    }

    public static IllegalArgumentException iaef(String fmt, Object... args) {
        // Throws from String.format when the format does not match its arguments.
        return new IllegalArgumentException(String.format(fmt, args));
    }

    public static IllegalStateException ice(String message) {
        return new IllegalStateException(message);
    }

    /** Pops the pushed context when closed. */
    public static class ACNDC implements AutoCloseable {
        @Override
        public void close() {
            // Pops whatever is on top of this thread's stack, so closes must come in the reverse
            // order of the pushes.
            NDC.pop();
        }
    }

    public static ACNDC pushWithNDC(String context) {
        // The NDC belongs to the thread, so push and close must happen on the same thread.
        NDC.push(context);
        return new ACNDC();
    }
}
