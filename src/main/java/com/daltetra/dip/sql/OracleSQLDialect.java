package com.daltetra.dip.sql;

import com.daltetra.dip.datasets.Type;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class OracleSQLDialect extends SQLDialect {
    /** Longest identifier that every Oracle version accepts. */
    private static final int MAX_IDENTIFIER_LENGTH = 30;

    @Override
    public String quoteIdentifier(String identifier) {
        return quote(identifier, '"');
    }

    @Override
    public String getSelectWithoutFromSuffix() {
        // Oracle requires a FROM; DUAL is its one-row table.
        return " FROM DUAL";
    }

    @Override
    public String getLimitClause(int n) {
        return " FETCH FIRST " + n + " ROWS ONLY";
    }

    @Override
    public String convertFromTz(String expression, String timezone) {
        return "FROM_TZ(CAST(" + expression + " AS TIMESTAMP), " + quoteString(timezone) + ")";
    }

    /** Oracle has no DROP TABLE IF EXISTS: the "table does not exist" error (ORA-00942) is ignored. */
    @Override
    public String getDropTableIfExists(String quotedTable) {
        // The statement sits inside a string literal, so quoteString doubles the quotes of
        // quotedTable.
        return "BEGIN EXECUTE IMMEDIATE " + quoteString("DROP TABLE " + quotedTable)
                + "; EXCEPTION WHEN OTHERS THEN IF SQLCODE != -942 THEN RAISE; END IF; END;";
    }

    @Override
    public String getColumnType(Type type, int maxLength) {
        switch (type) {
            case TINYINT:
                return "NUMBER(3)";
            case SMALLINT:
                return "NUMBER(5)";
            case INT:
                return "NUMBER(10)";
            case BIGINT:
                return "NUMBER(19)";
            case FLOAT:
                return "BINARY_FLOAT";
            case DOUBLE:
                return "BINARY_DOUBLE";
            case BOOLEAN:
                return "NUMBER(1)";
            case DATE:
                return "TIMESTAMP(3) WITH TIME ZONE";
            case DATEONLY:
                return "DATE";
            case DATETIMENOTZ:
                return "TIMESTAMP(3)";
            default:
                // 4000 is the VARCHAR2 limit with standard string sizes; longer or unknown (0 or
                // less) lengths get 4000 too.
                return "VARCHAR2(" + (maxLength > 0 && maxLength <= 4000 ? maxLength : 4000) + " CHAR)";
        }
    }

    /**
     * The identifier if it is short enough, else its start followed by sep and the first hashLen
     * hex digits of its hash, MAX_IDENTIFIER_LENGTH long: the same identifier always gives the same
     * result.
     */
    public String makeCompliantIdentifier(String identifier, int hashLen, String sep) {
        return shorten(identifier, MAX_IDENTIFIER_LENGTH, hashLen, sep);
    }

    /** The identifier followed by the suffix, the identifier being shortened so that both fit. */
    public String makeCompliantIdentifier(String identifier, String suffix) {
        // Example: 28 characters with suffix "_idx" leaves 26: 20 characters, "_", 5 hex digits,
        // then "_idx", 30 in all.
        return shorten(identifier, MAX_IDENTIFIER_LENGTH - suffix.length(), 5, "_") + suffix;
    }

    private static String shorten(String identifier, int maxLength, int hashLen, String sep) {
        if (identifier.length() <= maxLength) {
            return identifier;
        }
        // hashLen must not exceed 64, the length of a SHA-256 hex string.
        String hash = Hashing.sha256().hashString(identifier, StandardCharsets.UTF_8).toString().substring(0, hashLen);
        // Example: 40 characters, hashLen 5, sep "_" to fit 30: 24 characters + "_" + 5 hex
        // digits; a negative start length throws.
        return identifier.substring(0, maxLength - hashLen - sep.length()) + sep + hash;
    }
}
