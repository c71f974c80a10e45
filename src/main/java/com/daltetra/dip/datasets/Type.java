package com.daltetra.dip.datasets;

import com.google.gson.annotations.SerializedName;

/** Storage type of a schema column, written in lower case in schemas. */
public enum Type {
    /**
     * Gson reads and writes these lower-case names, so changing one changes the schema text.
     */
    @SerializedName("string") STRING,
    @SerializedName("tinyint") TINYINT,
    @SerializedName("smallint") SMALLINT,
    @SerializedName("int") INT,
    @SerializedName("bigint") BIGINT,
    @SerializedName("float") FLOAT,
    @SerializedName("double") DOUBLE,
    @SerializedName("boolean") BOOLEAN,
    /** A point in time (with a time zone). */
    @SerializedName("date") DATE,
    @SerializedName("dateonly") DATEONLY,
    @SerializedName("datetimenotz") DATETIMENOTZ,
    @SerializedName("geopoint") GEOPOINT,
    @SerializedName("geometry") GEOMETRY,
    @SerializedName("array") ARRAY,
    @SerializedName("object") OBJECT,
    @SerializedName("map") MAP;

    /**
     * The integer types TINYINT through BIGINT give false.
     */
    public boolean isFloatingPoint() {
        return this == FLOAT || this == DOUBLE;
    }
}
