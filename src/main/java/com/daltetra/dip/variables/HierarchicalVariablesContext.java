package com.daltetra.dip.variables;

/** The variables of a generation (its variables_context.json); nothing on the API node reads them. */
public class HierarchicalVariablesContext implements VariablesContext {
}
