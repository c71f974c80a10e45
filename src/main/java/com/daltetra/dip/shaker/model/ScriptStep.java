package com.daltetra.dip.shaker.model;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One step of a preparation script, parsed into the step kind that its "type" names:
 * <ul>
 * <li>ColumnRenamer {"renamings": [{"from": "a", "to": "b"}]}: the values of "from" move to "to"
 * (replacing a column of that name); an absent "from" is skipped.</li>
 * <li>ColumnsRemover {"columns": ["a"]}: absent columns are skipped.</li>
 * <li>FillEmptyWithValue {"columns": ["a"], "value": "0"}: null or empty cells get the value; an
 * absent column is created.</li>
 * <li>RemoveRowsOnValue {"column": "a", "values": ["x", ""]}: rows whose value is one of the values
 * are deleted (marked, they stay in place); a null cell counts as "".</li>
 * </ul>
 * The step kinds are registered when this class is initialized (loadClass).
 */
public abstract class ScriptStep {
    private static final Map<String, Class<? extends ScriptStep>> STEP_KINDS = new LinkedHashMap<>();

    static {
        // Keys are the values of the JSON "type" field.
        STEP_KINDS.put("ColumnRenamer", ColumnRenamer.class);
        STEP_KINDS.put("ColumnsRemover", ColumnsRemover.class);
        STEP_KINDS.put("FillEmptyWithValue", FillEmptyWithValue.class);
        STEP_KINDS.put("RemoveRowsOnValue", RemoveRowsOnValue.class);
        // Registered only once this class is initialized; parsing before that does not know the
        // step kinds, hence loadClass.
        JSON.registerAdapter(ScriptStep.class, new PolymorphicAdapter());
    }

    /** Initializes this class, which registers the step kinds for parsing. */
    public static void loadClass() {
    }

    public abstract void apply(MemTable table);

    /** The column of that name, or null if the table has none. */
    static MemColumn find(MemTable table, String name) {
        // Linear scan; the first column with that name wins.
        for (MemColumn col : table.columnsList) {
            if (col.getName().equals(name)) {
                return col;
            }
        }
        return null;
    }

    public static class ColumnRenamer extends ScriptStep {
        public static class Renaming {
            public String from;
            public String to;
        }

        public List<Renaming> renamings = new ArrayList<>();

        @Override
        public void apply(MemTable table) {
            for (Renaming r : renamings) {
                MemColumn from = find(table, r.from);
                // A null or absent from finds nothing. from equal to is skipped, as the loop below
                // ends by removing from.
                if (from == null || r.from.equals(r.to)) {
                    continue;
                }
                // Created if absent (as in FillEmptyWithValue); every row's value in it is
                // overwritten.
                Column to = table.column(r.to);
                for (MemRow row : table.rows) {
                    row.put(to, row.get(from));
                }
                // Removed only after every row has been copied.
                table.columnsList.remove(from);
            }
        }
    }

    public static class ColumnsRemover extends ScriptStep {
        public List<String> columns = new ArrayList<>();

        @Override
        public void apply(MemTable table) {
            // Names not in the table match nothing.
            table.columnsList.removeIf(col -> columns.contains(col.getName()));
        }
    }

    public static class FillEmptyWithValue extends ScriptStep {
        public List<String> columns = new ArrayList<>();
        public String value;

        @Override
        public void apply(MemTable table) {
            for (String name : columns) {
                // Created if absent, so filling a missing column adds it with every row set to
                // value.
                Column col = table.column(name);
                for (MemRow row : table.rows) {
                    String v = row.get(col);
                    if (v == null || v.isEmpty()) {
                        row.put(col, value);
                    }
                }
            }
        }
    }

    public static class RemoveRowsOnValue extends ScriptStep {
        public String column;
        public List<String> values = new ArrayList<>();

        @Override
        public void apply(MemTable table) {
            // Looked up, not created: with the column absent every cell counts as "", so all rows
            // go when values holds "".
            MemColumn col = find(table, column);
            for (MemRow row : table.rows) {
                String v = col == null ? null : row.get(col);
                if (values.contains(v == null ? "" : v)) {
                    // Only marks the row, so table.rows does not change while it is iterated.
                    row.delete();
                }
            }
        }
    }

    public static class PolymorphicAdapter extends JSON.TypeFieldAdapter<ScriptStep> {
        @Override
        protected Class<? extends ScriptStep> classOf(String type) {
            Class<? extends ScriptStep> clazz = STEP_KINDS.get(type);
            if (clazz == null) {
                // An unknown or missing type fails the parse instead of giving a null step.
                throw ErrorContext.iaef("Unsupported script step type: %s", type);
            }
            return clazz;
        }
    }
}
