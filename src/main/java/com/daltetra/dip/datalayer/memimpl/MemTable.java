package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An in-memory table of string values. Columns may be added at any time; rows read null for them. */
public class MemTable {
    public List<MemRow> rows = new ArrayList<>();
    /** The columns, in creation order; removing one from this list removes it from the table. */
    public List<MemColumn> columnsList = new ArrayList<>();
    /**
     * Only grows, so a new column never reuses a removed column's index or its leftover values.
     */
    private int nextColumnIndex;

    /** The column of that name, created (empty in every row) if the table has none. */
    public Column column(String name) {
        for (MemColumn col : columnsList) {
            if (col.getName().equals(name)) {
                return col;
            }
        }
        MemColumn col = new MemColumn(name, nextColumnIndex++);
        columnsList.add(col);
        return col;
    }

    /** A snapshot of the columns, in creation order. */
    public Iterable<Column> columns() {
        // A copy, so callers may create columns while iterating without a
        // ConcurrentModificationException.
        return new ArrayList<>(columnsList);
    }

    public int nrows() {
        return rows.size();
    }

    /**
     * Adds one row holding every property of the object: JSON null gives null, a primitive its
     * string form (numbers as written), an array or object its JSON text.
     */
    public void addRowFromJsonObject(JsonObject obj) {
        MemRow row = new MemRow();
        // A null object still adds one empty row.
        if (obj != null) {
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                JsonElement v = e.getValue();
                String value;
                if (v == null || v.isJsonNull()) {
                    value = null;
                } else if (v.isJsonPrimitive()) {
                    value = v.getAsString();
                } else {
                    // Arrays and objects become compact JSON, e.g. [1,2].
                    value = v.toString();
                }
                // A key not yet seen adds a column; earlier rows read null for it.
                row.put(column(e.getKey()), value);
            }
        }
        rows.add(row);
    }

    /** Adds one empty row if the table has none. */
    public void addDumbRowsIfEmpty() {
        // Adds at most one row, and only when the table has none.
        if (rows.isEmpty()) {
            rows.add(new MemRow());
        }
    }

    /** The table as text: a header line of column names, then one line per row, tab-separated. */
    public String dumpToString() {
        StringBuilder sb = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (MemColumn col : columnsList) {
            names.add(col.getName());
        }
        // Tabs and line breaks inside names or values are written as they are.
        sb.append(String.join("\t", names)).append('\n');
        for (MemRow row : rows) {
            List<String> values = new ArrayList<>();
            for (MemColumn col : columnsList) {
                // A missing value is written as the text "null".
                values.add(String.valueOf(row.get(col)));
            }
            sb.append(String.join("\t", values));
            // Deleted rows are still listed, marked after their values.
            if (row.isDeleted()) {
                sb.append("\t(deleted)");
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
