package com.daltetra.dip.server.controllers;

/** The addressed object does not exist (HTTP 404). */
public class NotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike NotLoggedInException: callers must declare or catch it.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
