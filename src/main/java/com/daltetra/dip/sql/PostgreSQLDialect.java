/*
 * PostgreSQL's forms of double-quoted identifiers, time-zone conversion and column types. Other
 * forms come from SQLDialect.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.datasets.Type;

public class PostgreSQLDialect extends SQLDialect {
    @Override
    public String quoteIdentifier(String identifier) {
        return quote(identifier, '"');
    }

    @Override
    public String convertFromTz(String expression, String timezone) {
        // AT TIME ZONE reads a timestamp without time zone as local time in that zone and yields a
        // timestamptz. The parentheses keep it one operand.
        return "(" + expression + " AT TIME ZONE " + quoteString(timezone) + ")";
    }

    @Override
    public String getColumnType(Type type, int maxLength) {
        switch (type) {
            case TINYINT:
            case SMALLINT:
                // PostgreSQL has no one-byte integer, so TINYINT widens to SMALLINT.
                return "SMALLINT";
            case INT:
                return "INTEGER";
            case BIGINT:
                return "BIGINT";
            case FLOAT:
                return "REAL";
            case DOUBLE:
                return "DOUBLE PRECISION";
            case BOOLEAN:
                return "BOOLEAN";
            case DATE:
                return "TIMESTAMP WITH TIME ZONE";
            case DATEONLY:
                return "DATE";
            case DATETIMENOTZ:
                return "TIMESTAMP";
            default:
                return "TEXT";
        }
    }
}
