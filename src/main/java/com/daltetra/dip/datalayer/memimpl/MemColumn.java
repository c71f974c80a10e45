package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;

/** A column of a MemTable; its index locates its values in the rows. */
public class MemColumn implements Column {
    private final String name;
    /**
     * Taken from the table's ever-growing counter, so removing a column never shifts the others.
     */
    final int index;

    MemColumn(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public String getName() {
        return name;
    }
}
