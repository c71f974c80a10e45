package com.daltetra.dip.classpathfix;

public class DKUDoubles {
    /** The number written in s, or null when s is not one. */
    public static Double tryParse(String s) {
        try {
            // Double.valueOf ignores surrounding whitespace itself. It also accepts "NaN",
            // "Infinity" and a trailing "d" or "f".
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
