package com.daltetra.dip.partitioning;

/** A partition of a dataset; a null id is the whole of a dataset that is not partitioned. */
public class Partition {
    /**
     * Null for the whole of a dataset that is not partitioned.
     */
    public final String id;

    public Partition(String id) {
        this.id = id;
    }
}
