package com.daltetra.dip.connections;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Resolves SQL connections by name and opens JDBC connections to them. No projects exist on the API
 * node: the projectKey arguments are not used.
 */
public class SQLConnectionProvider {
    /** Kinds of SQL databases. Only PostgreSQL, MySQL and Oracle have a connection class on this node. */
    public enum SQLConnectionType {
        POSTGRESQL,
        MYSQL,
        ORACLE,
        GREENPLUM,
        VERTICA,
        TERADATA
    }

    /** A SQL connection and what is needed to talk to it. */
    public static class SQLConnectionData {
        private final AbstractSQLConnection connection;

        SQLConnectionData(AbstractSQLConnection connection) {
            this.connection = connection;
        }

        public AbstractSQLConnection getConnection() {
            return connection;
        }

        public SQLDialect getDialect() {
            return connection.getDialect();
        }

        public SQLConnectionType getType() {
            // The type upper-cased, e.g. "PostgreSQL" gives POSTGRESQL; a type with no constant
            // makes valueOf throw IllegalArgumentException.
            return SQLConnectionType.valueOf(connection.getType().toUpperCase());
        }
    }

    /** An open JDBC connection, with autocommit off unless changed. */
    public static class SQLConnectionWrapper implements AutoCloseable {
        private final Connection connection;

        SQLConnectionWrapper(Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() {
            return connection;
        }

        public Statement createStatement() throws SQLException {
            return connection.createStatement();
        }

        public void commit() throws SQLException {
            connection.commit();
        }

        @Override
        public void close() throws SQLException {
            // Does not commit: with autocommit off, call commit first to keep the work.
            connection.close();
        }
    }

    /** The SQL connection of that name; fails if there is none or if it is not a SQL connection. */
    public static SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey, String connectionName) throws IOException {
        DSSConnection conn = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, connectionName);
        // LLM connections are found under the same names, so they are turned away here.
        if (!(conn instanceof AbstractSQLConnection)) {
            throw ErrorContext.iaef("Connection %s is not a SQL connection", connectionName);
        }
        return ((AbstractSQLConnection) conn).getConnectionData_NT(authCtx, projectKey);
    }

    /** The connection of a SQL dataset. */
    public static SQLConnectionData getConnectionData_NT(AuthCtx authCtx, SerializedDataset dataset) throws IOException {
        // The dataset's params must be an AbstractSQLConfig, or the cast throws
        // ClassCastException.
        return getConnectionData_NT(authCtx, null, dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).connection);
    }

    public static SQLConnectionWrapper newConnection(String connectionName, AuthCtx authCtx, String projectKey) throws IOException, SQLException {
        return newConnection(getConnectionData_NT(authCtx, projectKey, connectionName), authCtx, projectKey);
    }

    /** A new JDBC connection, with autocommit off, that the caller closes. */
    public static SQLConnectionWrapper newConnection(SQLConnectionData connData, AuthCtx authCtx, String projectKey) throws SQLException {
        // Each call opens a new JDBC connection; the caller owns it and closes it, e.g. with
        // try-with-resources.
        return new SQLConnectionWrapper(SpringUtils.getBean(SQLBaseConnectionService.class).openConnection(connData.getConnection()));
    }
}
