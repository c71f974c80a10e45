package com.daltetra.dip.datalayer.streamimpl;

import com.daltetra.dip.datalayer.Column;

import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a stream of rows: one Column object per name, shared by the reader and the
 * writer of the stream.
 */
public class StreamColumnFactory {
    private final Map<String, Column> columns = new HashMap<>();

    public Column column(String name) {
        // StreamRow keys values by Column object, so the reader and writer must share this
        // factory.
        return columns.computeIfAbsent(name, StreamColumn::new);
    }

    /**
     * No equals or hashCode: columns match by identity only.
     */
    private static class StreamColumn implements Column {
        private final String name;

        StreamColumn(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
