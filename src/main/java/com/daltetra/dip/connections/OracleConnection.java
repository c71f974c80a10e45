package com.daltetra.dip.connections;

import com.daltetra.dip.sql.OracleSQLDialect;

/** An Oracle database; its JDBC driver (ojdbc) must be added to the classpath. */
public class OracleConnection extends AbstractSQLConnection {
    @Override
    public OracleSQLDialect getDialect() {
        return new OracleSQLDialect();
    }

    @Override
    public String getJdbcUrl() {
        // The //host:port/name form takes a service name, e.g. jdbc:oracle:thin:@//db:1521/ORCL.
        return "jdbc:oracle:thin:@//" + hostAndPort(1521) + "/" + params.db;
    }
}
