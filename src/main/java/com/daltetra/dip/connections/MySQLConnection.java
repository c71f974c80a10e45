package com.daltetra.dip.connections;

import com.daltetra.dip.sql.MySQLDialect;

/** A MySQL or MariaDB database, reached through the MariaDB JDBC driver. */
public class MySQLConnection extends AbstractSQLConnection {
    @Override
    public MySQLDialect getDialect() {
        return new MySQLDialect();
    }

    @Override
    public String getJdbcUrl() {
        return "jdbc:mariadb://" + hostAndPort(3306) + "/" + params.db;
    }
}
