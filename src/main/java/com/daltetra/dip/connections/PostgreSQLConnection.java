/*
 * Supplies PostgreSQL connections with their SQL dialect and their JDBC URL.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.sql.PostgreSQLDialect;

public class PostgreSQLConnection extends AbstractSQLConnection {
    @Override
    public PostgreSQLDialect getDialect() {
        return new PostgreSQLDialect();
    }

    @Override
    public String getJdbcUrl() {
        return "jdbc:postgresql://" + hostAndPort(5432) + "/" + params.db;
    }
}
