/*
 * Makes rows that keep their values in a map keyed by the Column object itself. A column that was
 * never put reads null, and putting a column again replaces its value.
 */
package com.daltetra.dip.datalayer.streamimpl;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;

import java.util.HashMap;
import java.util.Map;

/** Makes the rows of a stream. */
public class StreamRowFactory {
    public StreamRow newRow() {
        return new StreamRow();
    }

    public static class StreamRow implements Row {
        private final Map<Column, String> values = new HashMap<>();

        @Override
        public String get(Column column) {
            return values.get(column);
        }

        public void put(Column column, String value) {
            values.put(column, value);
        }
    }
}
