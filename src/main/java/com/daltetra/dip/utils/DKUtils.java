/*
 * Holds two small helpers: one forces a class's static initializer to run, and the other is a
 * bounded buffer of the latest output lines.
 */
package com.daltetra.dip.utils;

import java.util.ArrayDeque;
import java.util.Deque;

public class DKUtils {
    /** Runs the static initialization of a class. */
    public static void forceInit(Class<?> clazz) {
        try {
            // Passing initialize=true runs the static initializers if they have not run yet, using
            // the class's own loader.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the last lines of an output, for error reports. */
    public static class SmartLogTailBuilder {
        private static final int MAX_LINES = 200;
        private final Deque<String> lines = new ArrayDeque<>();

        public synchronized void appendLine(String line) {
            lines.addLast(line);
            // At most 200 lines are held, so the 201st append drops the oldest line.
            if (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }

        public synchronized String build() {
            // Lines are joined with newlines and no trailing one; an empty buffer gives an empty
            // string.
            return String.join("\n", lines);
        }
    }
}
