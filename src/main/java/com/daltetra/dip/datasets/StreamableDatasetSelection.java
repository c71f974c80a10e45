package com.daltetra.dip.datasets;

/** Which records of a dataset to stream; null selection means all of them. */
public class StreamableDatasetSelection {
    /** At most this many records; 0 or less means no limit. */
    public long maxRecords;
}
