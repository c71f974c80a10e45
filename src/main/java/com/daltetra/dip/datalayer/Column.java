package com.daltetra.dip.datalayer;

/** A named column of a table or of a stream of rows. */
public interface Column {
    /**
     * Columns are looked up by this name in MemTable and StreamColumnFactory.
     */
    String getName();
}
