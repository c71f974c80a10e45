package com.daltetra.dip.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;

import java.sql.SQLException;

public class SQLUtils {
    /** A table of a SQL database; catalog and schema may be null. */
    public static class SQLTable {
        private final String catalog;
        private final String schema;
        private final String table;
        /** Names are identifiers to quote; when false they are written as given. */
        private final boolean quoted;

        public SQLTable(String catalog, String schema, String table, boolean quoted) {
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
            this.quoted = quoted;
        }

        public String getTable() {
            return table;
        }

        public String toSQL(SQLDialect dialect) {
            if (quoted) {
                return dialect.getQuotedTableFullName(catalog, schema, table);
            }
            StringBuilder sb = new StringBuilder();
            for (String part : new String[] {catalog, schema}) {
                if (part != null && !part.isEmpty()) {
                    sb.append(part).append('.');
                }
            }
            return sb.append(table).toString();
        }
    }

    /**
     * Sets the autocommit mode of the connection. Unsafe: turning autocommit on commits the pending
     * work of the connection, whoever did it.
     */
    public static void unsafeSetAutoCommit(SQLConnectionProvider.SQLConnectionWrapper connection, boolean autoCommit) throws SQLException {
        connection.getConnection().setAutoCommit(autoCommit);
    }
}
