/*
 * Supplies the SQL tests with connection details for the hosts "pg" and "maria", each setting read
 * from a system property with a fallback default. The same settings feed server.json connection
 * JSON, JDBC connections, and a helper that runs setup statements in order.
 */
package com.daltetra.lambda;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The PostgreSQL and MariaDB servers the SQL tests use, from system properties "apinode.pg.*" and
 * "apinode.maria.*" (host, port, db, user, password), by default the ones .ci/run starts.
 */
final class SqlHosts {
    static final String PG = "pg";
    static final String MARIA = "maria";

    private SqlHosts() {
    }

    private static String prop(String host, String name, String def) {
        return System.getProperty("apinode." + host + "." + name, def);
    }

    private static String port(String host) {
        // Any host other than "pg" falls back to port 3306, and "pg" to 5432.
        return prop(host, "port", PG.equals(host) ? "5432" : "3306");
    }

    /** The connection as server.json holds it, with the given password. */
    static String connectionJson(String host, String password) {
        // "maria" is written with type MySQL and a null schema name, and "pg" with schema
        // "public". The password is inserted unescaped, so it may be an encrypted value.
        return String.format("{\"type\": \"%s\", \"params\": {\"host\": \"%s\", \"port\": %s, \"db\": \"%s\", \"user\": \"%s\", \"password\": \"%s\","
                + " \"namingRule\": {\"schemaName\": %s}}}",
                PG.equals(host) ? "PostgreSQL" : "MySQL", prop(host, "host", "127.0.0.1"), port(host), prop(host, "db", "apinode"),
                prop(host, "user", "apinode"), password, PG.equals(host) ? "\"public\"" : "null");
    }

    static String password(String host) {
        return prop(host, "password", "apinode");
    }

    static Connection open(String host) throws SQLException {
        // The JDBC URL takes the form jdbc:<driver>://host:port/db.
        String url = (PG.equals(host) ? "jdbc:postgresql://" : "jdbc:mariadb://") + prop(host, "host", "127.0.0.1") + ":" + port(host) + "/" + prop(host, "db", "apinode");
        return DriverManager.getConnection(url, prop(host, "user", "apinode"), password(host));
    }

    static void execute(String host, String... statements) throws SQLException {
        // Statements share one connection and one Statement in the given order. The first failure
        // throws and skips the rest, and both are closed either way.
        try (Connection c = open(host); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }
}
