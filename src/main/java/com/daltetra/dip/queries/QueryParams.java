package com.daltetra.dip.queries;

/** A SQL statement to run; each "?" takes the next parameter value. */
public class QueryParams {
    /**
     * The "?" markers are bound from 1 in the order of the parameter list passed to
     * SQLQueryRuntime.
     */
    public String sql;
}
