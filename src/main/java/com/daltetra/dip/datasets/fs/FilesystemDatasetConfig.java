package com.daltetra.dip.datasets.fs;

/** Params of a "Filesystem" dataset: every file under a local folder. */
public class FilesystemDatasetConfig {
    /** Absolute path of the folder. */
    public String path;
}
