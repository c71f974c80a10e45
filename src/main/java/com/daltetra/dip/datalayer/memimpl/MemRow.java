package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a MemTable. A deleted row stays in the table (row positions must not move) and is only
 * marked as deleted.
 */
public class MemRow implements Row {
    private final List<String> values = new ArrayList<>();
    private boolean deleted;

    @Override
    public String get(Column column) {
        int idx = ((MemColumn) column).index;
        // Columns created after this row was filled lie past the list end and read null.
        return idx < values.size() ? values.get(idx) : null;
    }

    public void put(Column column, String value) {
        int idx = ((MemColumn) column).index;
        // Pads with nulls so set() can reach idx.
        while (values.size() <= idx) {
            values.add(null);
        }
        values.set(idx, value);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void delete() {
        deleted = true;
    }
}
