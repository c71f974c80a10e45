package com.daltetra.dip.sql;

import com.daltetra.dip.datasets.Type;

import org.apache.commons.lang.StringUtils;

/** MySQL and MariaDB. */
public class MySQLDialect extends SQLDialect {
    @Override
    public String quoteIdentifier(String identifier) {
        return quote(identifier, '`');
    }

    /** Backslashes escape in MySQL string literals (unless NO_BACKSLASH_ESCAPES), so they are doubled too. */
    @Override
    public String quoteString(String value) {
        // Example: a\b'c becomes 'a\\b''c'.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** MySQL has no catalogs above databases: the table is qualified by the schema, else the catalog. */
    @Override
    public String getQuotedTableFullName(String catalog, String schema, String table) {
        String db = StringUtils.isNotEmpty(schema) ? schema : catalog;
        // Example: catalog c, schema s, table t gives `s`.`t`; the catalog is dropped.
        return StringUtils.isNotEmpty(db) ? quoteIdentifier(db) + "." + quoteIdentifier(table) : quoteIdentifier(table);
    }

    @Override
    public String convertFromTz(String expression, String timezone) {
        // The offset +00:00 works without MySQL's time zone tables loaded; named zones need them,
        // else CONVERT_TZ gives NULL.
        String tz = "UTC".equals(timezone) ? "+00:00" : timezone;
        return "CONVERT_TZ(" + expression + ", " + quoteString(tz) + ", '+00:00')";
    }

    /** Strings of a known maximum length are VARCHARs, so that they can be indexed; others are TEXT. */
    @Override
    public String getColumnType(Type type, int maxLength) {
        switch (type) {
            case TINYINT:
                return "TINYINT";
            case SMALLINT:
                return "SMALLINT";
            case INT:
                return "INT";
            case BIGINT:
                return "BIGINT";
            case FLOAT:
                return "FLOAT";
            case DOUBLE:
                return "DOUBLE";
            case BOOLEAN:
                return "BOOLEAN";
            case DATE:
            case DATETIMENOTZ:
                // Precision 3 keeps milliseconds.
                return "DATETIME(3)";
            case DATEONLY:
                return "DATE";
            default:
                // 16383 = 65535 bytes / 4 bytes per utf8mb4 character; maxLength 0 or less means
                // unknown and gives TEXT.
                return maxLength > 0 && maxLength <= 16383 ? "VARCHAR(" + maxLength + ")" : "TEXT";
        }
    }
}
