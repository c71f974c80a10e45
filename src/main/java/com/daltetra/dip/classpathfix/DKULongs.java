package com.daltetra.dip.classpathfix;

public class DKULongs {
    /** The integer written in s, or null when s is not one. */
    public static Long tryParse(String s) {
        try {
            // Long.valueOf rejects surrounding whitespace, hence the trim. A value outside the
            // long range also gives null.
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
