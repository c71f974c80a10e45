package com.daltetra.dip.queries;

import java.util.ArrayList;
import java.util.List;

/** A page of the result of a statement, or the error that ended it. */
public class QueryRunResult {
    public static class ScriptRunResultColumn {
        public String name;
        /** The database's name of the column type (e.g. "int4"). */
        public String type;
    }

    /** Set when the statement failed; the rest of the result is then incomplete. */
    public String errorMessage;
    /**
     * Every page carries the columns. Element i of each row belongs to columns[i].
     */
    public List<ScriptRunResultColumn> columns = new ArrayList<>();
    /** Values as strings, null for SQL NULL. */
    public List<String[]> rows = new ArrayList<>();
    /** Rows changed by a statement that returns no result set. */
    public long updatedRows;
}
