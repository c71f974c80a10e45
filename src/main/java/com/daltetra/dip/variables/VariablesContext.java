package com.daltetra.dip.variables;

import com.google.gson.JsonObject;

/** Variables available to an operation, by name. */
public interface VariablesContext {
    /** All the variables, each with the value that applies. */
    JsonObject getVariables();
}
