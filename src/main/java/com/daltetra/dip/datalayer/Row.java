package com.daltetra.dip.datalayer;

/** A row of string values, read by column; a column without a value reads null. */
public interface Row {
    /**
     * Null both for a column never set and for a stored null.
     */
    String get(Column column);
}
