package com.daltetra.dip.coremodel;

import com.daltetra.dip.datasets.Type;

public class SchemaColumn {
    public String name;
    public Type type;
    /** Maximum length of a string column; -1 when not set. */
    public int maxLength = -1;
    /** The column holds timestamps without time zone that are read as dates. */
    public boolean timestampNoTzAsDate;

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
