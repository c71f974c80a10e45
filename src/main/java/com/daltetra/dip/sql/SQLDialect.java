package com.daltetra.dip.sql;

import com.daltetra.dip.datasets.Type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** How a SQL database writes identifiers, literals, limits and column types. */
public abstract class SQLDialect {
    public abstract String quoteIdentifier(String identifier);

    /** A string literal holding the value. */
    public String quoteString(String value) {
        // Only quotes are doubled: it's gives 'it''s'. Dialects where backslash escapes override
        // this.
        return "'" + value.replace("'", "''") + "'";
    }

    /** The table name, qualified by the catalog and schema that are not empty. */
    public String getQuotedTableFullName(String catalog, String schema, String table) {
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotEmpty(catalog)) {
            parts.add(quoteIdentifier(catalog));
        }
        if (StringUtils.isNotEmpty(schema)) {
            parts.add(quoteIdentifier(schema));
        }
        parts.add(quoteIdentifier(table));
        // Example: catalog null, schema s, table t gives "s"."t" with double-quote quoting.
        return String.join(".", parts);
    }

    /** Appended to a SELECT that reads no table. */
    public String getSelectWithoutFromSuffix() {
        // Empty: the SELECT needs no FROM; Oracle overrides it.
        return "";
    }

    /** Appended to a SELECT to return at most n rows. */
    public String getLimitClause(int n) {
        return " LIMIT " + n;
    }

    /** The expression, a timestamp without time zone held in that time zone, as a point in time. */
    public abstract String convertFromTz(String expression, String timezone);

    /** A statement dropping the table, that does nothing if the table does not exist. */
    public String getDropTableIfExists(String quotedTable) {
        return "DROP TABLE IF EXISTS " + quotedTable;
    }

    /** The column type holding values of that storage type. */
    public abstract String getColumnType(Type type, int maxLength);

    protected static String quote(String identifier, char quote) {
        String q = String.valueOf(quote);
        // Example with '"': my"col becomes "my""col".
        return q + identifier.replace(q, q + q) + q;
    }
}
