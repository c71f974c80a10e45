package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.coremodel.FormatParams;

/** Settings of the "csv" format. */
public class CSVFormatConfig extends FormatParams {
    public String separator = ",";
    public String quoteChar = "\"";
    /** Escape character inside quoted values; null when quotes are escaped by doubling them. */
    public String escapeChar;
    public String charset = "utf8";
    /** The first record of each file names the columns. */
    public boolean parseHeaderRow;

    /** Tab-separated values, quoted with '"', quotes doubled inside quoted values, UTF-8, no header. */
    public static CSVFormatConfig getStandardTabExcelFormat() {
        CSVFormatConfig ret = new CSVFormatConfig();
        ret.separator = "\t";
        ret.quoteChar = "\"";
        ret.escapeChar = null;
        ret.charset = "utf8";
        ret.parseHeaderRow = false;
        return ret;
    }
}
