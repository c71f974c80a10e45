package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;

/** Parts of a query, each written as SQL for a dialect. */
public class QueryAst {
    /**
     * An expression written as SQL text for the given dialect; the builders join these strings as
     * they are.
     */
    public interface Expression {
        String toSQL(SQLDialect dialect);
    }

    /** Something a query reads rows from. */
    public interface TableLike {
        String toSQL(SQLDialect dialect);
    }
}
