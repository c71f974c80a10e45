package com.daltetra.dip.datalayer;

/** A sink of rows: every row is emitted, then lastRowEmitted finishes the write. */
public interface ProcessorOutput {
    void emitRow(Row row) throws Exception;

    /**
     * Called once, after the last emitRow, to finish the write.
     */
    void lastRowEmitted() throws Exception;
}
