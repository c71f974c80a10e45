package com.daltetra.dip.datasets;

/** Which records of a dataset to stream; only a null selection, all of them, is used. */
public class StreamableDatasetSelection {
}
