package com.daltetra.dip;

import com.google.gson.JsonObject;

/** An error of the application's own rules, answered to the caller with its title, code and payload. */
public class ApplicativeException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String title;
    public String code;
    public JsonObject payload;

    public ApplicativeException(String title, String message) {
        super(message);
        // The title is fixed at construction. code and payload stay null until set.
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
