package com.daltetra.dip.variables;

/** Gives the variables that apply globally, to a project, to a user or to a connection. */
public abstract class VariablesService {
}
