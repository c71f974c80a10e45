/*
 * Wraps a log4j Logger, adding format-string variants and a per-thread call id kept in the log4j
 * MDC, where layouts can print it. startCurrentCall and endCurrentCall must be paired on the same
 * thread, because MDC values belong to the thread that set them.
 */
package com.daltetra.dip.utils;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/** A log4j logger with printf-style variants ("V" methods). */
public class DKULogger {
    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        return new DKULogger(Logger.getLogger(name));
    }

    /** Marks the start of a call on this thread: its log lines carry a call id. */
    public static void startCurrentCall() {
        // The id is the current nanoTime in hex, and it replaces any id already set on this
        // thread.
        MDC.put("callId", Long.toHexString(System.nanoTime()));
    }

    public static void endCurrentCall() {
        MDC.remove("callId");
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(Object msg) {
        logger.trace(msg);
    }

    public void debug(Object msg) {
        logger.debug(msg);
    }

    public void info(Object msg) {
        logger.info(msg);
    }

    public void info(Object msg, Throwable t) {
        logger.info(msg, t);
    }

    public void warn(Object msg) {
        logger.warn(msg);
    }

    public void warn(Object msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void error(Object msg) {
        logger.error(msg);
    }

    public void error(Object msg, Throwable t) {
        logger.error(msg, t);
    }

    public void debugV(String fmt, Object... args) {
        // Only debugV checks the level first, so formatting is skipped when debug is off; the
        // other V methods always format.
        if (logger.isDebugEnabled()) {
            logger.debug(format(fmt, args));
        }
    }

    public void infoV(String fmt, Object... args) {
        logger.info(format(fmt, args));
    }

    public void warnV(String fmt, Object... args) {
        logger.warn(format(fmt, args));
    }

    public void warnV(Throwable t, String fmt, Object... args) {
        logger.warn(format(fmt, args), t);
    }

    public void errorV(String fmt, Object... args) {
        logger.error(format(fmt, args));
    }

    /** Formats the message; a format that does not match its arguments is logged as given. */
    private static String format(String fmt, Object... args) {
        try {
            // Example: fmt "%d rows" with the argument "abc" throws
            // IllegalFormatConversionException, so "%d rows" is logged without formatting.
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }
}
