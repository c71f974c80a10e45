package com.daltetra.dip.coremodel;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.JSON;

/** A dataset being read or written: its type, params, schema and, for files, its format. */
public class Dataset {
    private String fullName;
    private String type;
    private Object params;
    private Schema schema;
    private String formatType;
    private FormatParams formatParams;

    /** A dataset of that full name, with a copy of the type, params and schema of the serialized one. */
    public static Dataset fromSerialized(String fullName, SerializedDataset sd) {
        // formatType and formatParams are not taken from the serialized dataset and stay null.
        Dataset ds = new Dataset().withFullName(fullName).withType(sd.type);
        // Deep copies, so changing this dataset's params or schema, e.g. in
        // fixupSchemaPerDatasetConstraint, leaves the serialized one as is.
        ds.params = JSON.deepCopy(sd.getParams());
        ds.schema = JSON.deepCopy(sd.getSchema());
        return ds;
    }

    public Dataset withType(String type) {
        this.type = type;
        return this;
    }

    public Dataset withFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }

    public String getFullName() {
        return fullName;
    }

    public Object getParams() {
        return params;
    }

    public <T> T getParamsAs(Class<T> clazz) {
        // Params not of that class throw ClassCastException; null params give null.
        return clazz.cast(params);
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public FormatParams getFormatParams() {
        return formatParams;
    }

    public void setFormatParams(FormatParams formatParams) {
        this.formatParams = formatParams;
    }

    /**
     * Makes the schema storable on the connection, in place: on a SQL connection, columns of a type
     * that a SQL table cannot hold as such (arrays, maps, objects, geo types) or of no type are
     * stored as strings.
     */
    public void fixupSchemaPerDatasetConstraint(Schema schema, DSSConnection connection) {
        // Works on the schema given, not on this dataset's own; a null schema or a non-SQL
        // connection is left as is.
        if (schema == null || !connection.isProperSQL()) {
            return;
        }
        for (SchemaColumn col : schema.getColumns()) {
            if (col.type == null || col.type == Type.ARRAY || col.type == Type.MAP || col.type == Type.OBJECT
                    || col.type == Type.GEOPOINT || col.type == Type.GEOMETRY) {
                col.type = Type.STRING;
            }
        }
    }
}
