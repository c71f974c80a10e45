package com.daltetra.dip.shaker.model;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        STEP_KINDS.put("ColumnRenamer", ColumnRenamer.class);
        STEP_KINDS.put("ColumnsRemover", ColumnsRemover.class);
        STEP_KINDS.put("FillEmptyWithValue", FillEmptyWithValue.class);
        STEP_KINDS.put("RemoveRowsOnValue", RemoveRowsOnValue.class);
        JSON.registerAdapter(ScriptStep.class, new PolymorphicAdapter());
    }

    /** Initializes this class, which registers the step kinds for parsing. */
    public static void loadClass() {
    }

    /** Fails with an IllegalArgumentException when a required parameter is missing. */
    public abstract void check();

    public abstract void apply(Target target);

    /**
     * The table a script is applied to. A removed column is emptied and listed in removedColumns
     * until the whole script has run: a MemTable cannot drop a column that later steps may create
     * again, so the caller drops them from columnsList at the end.
     */
    public static class Target {
        public final MemTable table;
        public final Set<String> removedColumns = new HashSet<>();

        public Target(MemTable table) {
            this.table = table;
        }

        MemColumn find(String name) {
            if (removedColumns.contains(name)) {
                return null;
            }
            for (MemColumn col : table.columnsList) {
                if (col.getName().equals(name)) {
                    return col;
                }
            }
            return null;
        }

        Column getOrCreate(String name) {
            removedColumns.remove(name);
            return table.column(name);
        }

        void remove(String name) {
            MemColumn col = find(name);
            if (col != null) {
                for (MemRow row : table.rows) {
                    row.put(col, null);
                }
                removedColumns.add(name);
            }
        }
    }

    public static class ColumnRenamer extends ScriptStep {
        public static class Renaming {
            public String from;
            public String to;
        }

        public List<Renaming> renamings = new ArrayList<>();

        @Override
        public void check() {
            for (Renaming r : renamings) {
                if (r == null || r.from == null || r.to == null) {
                    throw ErrorContext.iae("ColumnRenamer: a renaming lacks 'from' or 'to'");
                }
            }
        }

        @Override
        public void apply(Target target) {
            for (Renaming r : renamings) {
                MemColumn from = target.find(r.from);
                if (from == null || r.from.equals(r.to)) {
                    continue;
                }
                List<String> values = new ArrayList<>(target.table.rows.size());
                for (MemRow row : target.table.rows) {
                    values.add(row.get(from));
                }
                target.remove(r.from);
                Column to = target.getOrCreate(r.to);
                for (int i = 0; i < values.size(); i++) {
                    target.table.rows.get(i).put(to, values.get(i));
                }
            }
        }
    }

    public static class ColumnsRemover extends ScriptStep {
        public List<String> columns = new ArrayList<>();

        @Override
        public void check() {
            if (columns.contains(null)) {
                throw ErrorContext.iae("ColumnsRemover: null column name");
            }
        }

        @Override
        public void apply(Target target) {
            for (String name : columns) {
                target.remove(name);
            }
        }
    }

    public static class FillEmptyWithValue extends ScriptStep {
        public List<String> columns = new ArrayList<>();
        public String value;

        @Override
        public void check() {
            if (columns.contains(null) || value == null) {
                throw ErrorContext.iae("FillEmptyWithValue: null column name or no 'value'");
            }
        }

        @Override
        public void apply(Target target) {
            for (String name : columns) {
                Column col = target.getOrCreate(name);
                for (MemRow row : target.table.rows) {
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
        public void check() {
            if (column == null) {
                throw ErrorContext.iae("RemoveRowsOnValue: no 'column'");
            }
        }

        @Override
        public void apply(Target target) {
            MemColumn col = target.find(column);
            for (MemRow row : target.table.rows) {
                String v = col == null ? null : row.get(col);
                if (values.contains(v == null ? "" : v)) {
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
                throw ErrorContext.iaef("Unsupported script step type: %s", type);
            }
            return clazz;
        }
    }
}
