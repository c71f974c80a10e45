/*
 * Chained calls collect the parts of a SELECT on one mutable builder. Nothing is written until
 * toSQL, so the same builder can give SQL for several dialects.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;

import java.util.ArrayList;
import java.util.List;

/** Builds a SELECT: selected expressions, an optional table, conditions joined by AND, a row limit. */
public class SelectQueryBuilder {
    /**
     * Parallel to selected: entry i is the alias of expression i, or null for none. select adds to
     * both lists, so they keep the same length.
     */
    private final List<String> aliases = new ArrayList<>();
    private final List<QueryAst.Expression> selected = new ArrayList<>();
    private final List<QueryAst.Expression> conditions = new ArrayList<>();
    private QueryAst.TableLike from;
    private int limit = -1;

    /** The table, followed by the alias if there is one. */
    public static QueryAst.TableLike table(SQLUtils.SQLTable table, String alias) {
        return d -> table.toSQL(d) + (alias == null ? "" : " " + d.quoteIdentifier(alias));
    }

    public SelectQueryBuilder select(ExpressionBuilder expression) {
        return select(expression, null);
    }

    public SelectQueryBuilder select(ExpressionBuilder expression, String alias) {
        selected.add(expression.getExpression());
        aliases.add(alias);
        return this;
    }

    public SelectQueryBuilder from(QueryAst.TableLike table) {
        this.from = table;
        return this;
    }

    public SelectQueryBuilder where(ExpressionBuilder condition) {
        conditions.add(condition.getExpression());
        return this;
    }

    /** At most n rows; a negative n means no limit. */
    public SelectQueryBuilder limit(int n) {
        this.limit = n;
        return this;
    }

    public String toSQL(SQLDialect dialect) {
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < selected.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(selected.get(i).toSQL(dialect));
            if (aliases.get(i) != null) {
                sb.append(" AS ").append(dialect.quoteIdentifier(aliases.get(i)));
            }
        }
        if (from != null) {
            sb.append(" FROM ").append(from.toSQL(dialect));
        } else {
            // With no table, the dialect may need a suffix, such as Oracle's " FROM DUAL".
            sb.append(dialect.getSelectWithoutFromSuffix());
        }
        for (int i = 0; i < conditions.size(); i++) {
            sb.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i).toSQL(dialect));
        }
        // A limit of 0 is kept and gives zero rows. Only a negative value, such as the default -1,
        // omits the clause.
        if (limit >= 0) {
            sb.append(dialect.getLimitClause(limit));
        }
        // Example: select(col("a"), "x"), from a table t with no alias, where(col("b").eq("v"))
        // and limit(10) give, for PostgreSQL, SELECT "a" AS "x" FROM "t" WHERE "b" = 'v' LIMIT 10.
        return sb.toString();
    }
}
