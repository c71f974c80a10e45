package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.coremodel.FormatParams;

/** Settings of the "csv" format; quotes inside quoted values are doubled. */
public class CSVFormatConfig extends FormatParams {
    /**
     * The CSV reader uses only the first character of separator and of quoteChar.
     */
    public String separator;
    public String quoteChar;
    public String charset;

    /** Tab-separated values, quoted with '"', quotes doubled inside quoted values, UTF-8, no header. */
    public static CSVFormatConfig getStandardTabExcelFormat() {
        CSVFormatConfig ret = new CSVFormatConfig();
        ret.separator = "\t";
        ret.quoteChar = "\"";
        // Charset.forName accepts "utf8" as an alias of UTF-8.
        ret.charset = "utf8";
        return ret;
    }
}
