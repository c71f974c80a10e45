package com.daltetra.dip.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;

import java.sql.SQLException;

public class SQLUtils {
    /** A table of a SQL database; catalog and schema may be null. */
    public static class SQLTable {
        private final String catalog;
        private final String schema;
        private final String table;

        /** quoted: the names are identifiers to quote, the only kind used. */
        public SQLTable(String catalog, String schema, String table, boolean quoted) {
            // quoted is not stored; toSQL always quotes.
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
        }

        public String getTable() {
            return table;
        }

        public String toSQL(SQLDialect dialect) {
            // Null or empty catalog and schema are left out; the dialect decides how they combine
            // (MySQL keeps only one).
            return dialect.getQuotedTableFullName(catalog, schema, table);
        }
    }

    /**
     * Sets the autocommit mode of the connection. Unsafe: turning autocommit on commits the pending
     * work of the connection, whoever did it.
     */
    public static void unsafeSetAutoCommit(SQLConnectionProvider.SQLConnectionWrapper connection, boolean autoCommit) throws SQLException {
        // Autocommit belongs to the underlying JDBC connection, so it holds for everyone using
        // that connection afterwards.
        connection.getConnection().setAutoCommit(autoCommit);
    }
}
