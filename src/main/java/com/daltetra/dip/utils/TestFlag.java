package com.daltetra.dip.utils;

/** A switch for a behaviour that tests may change; the tests here keep every one off. */
public class TestFlag {
    /**
     * Starts false, and no method here changes it.
     */
    private volatile boolean activated;

    public boolean isActivated() {
        return activated;
    }
}
