package com.daltetra.dip;

/** Access to the process environment, through one place. */
public class MockableSystem {
    public static String getenv(String name) {
        // Null for an unset variable, as with System.getenv.
        return System.getenv(name);
    }
}
