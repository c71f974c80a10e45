package com.daltetra.dip.output;

/** Writing to a dataset. */
public class Output {
    public enum WriteMode {
        /** The previous content is replaced. */
        OVERWRITE
    }
}
