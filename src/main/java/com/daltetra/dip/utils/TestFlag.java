package com.daltetra.dip.utils;

/** A switch that tests turn on to change a behaviour of the code under test. */
public class TestFlag {
    private volatile boolean activated;

    public boolean isActivated() {
        return activated;
    }

    public void activate() {
        activated = true;
    }

    public void deactivate() {
        activated = false;
    }
}
