package com.daltetra.dip.variables;

/** Variables available to an operation, by name. */
public interface VariablesContext {
}
