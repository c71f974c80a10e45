package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

/** The columns of a dataset, in order. */
public class Schema {
    public List<SchemaColumn> columns = new ArrayList<>();

    public List<SchemaColumn> getColumns() {
        return columns;
    }

    /** The column of that name, or null. */
    public SchemaColumn getColumn(String name) {
        // First match wins on repeated names; nameless columns never match, so a null name finds
        // nothing.
        for (SchemaColumn col : columns) {
            if (col.name != null && col.name.equals(name)) {
                return col;
            }
        }
        return null;
    }
}
