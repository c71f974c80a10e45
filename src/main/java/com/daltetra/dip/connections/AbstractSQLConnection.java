package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.SQLDialect;

/** A connection to a SQL database, reached through JDBC. */
public abstract class AbstractSQLConnection extends DSSConnection implements ConnectionWithEncryptedFields {
    /** Where managed tables of the connection go; null parts are left to the database's defaults. */
    public static class SQLManagedDatasetNamingRule {
        public String catalog;
        public String schemaName;
    }

    public static class SQLConnectionParams {
        public String host;
        /** 0 means the database's default port. */
        public int port;
        /** Database (service name for Oracle). */
        public String db;
        public String user;
        /** Plain, or encrypted by the node's PasswordEncryptionService. */
        public String password;
        public SQLManagedDatasetNamingRule namingRule = new SQLManagedDatasetNamingRule();
    }

    public SQLConnectionParams params = new SQLConnectionParams();

    public SQLConnectionParams getParams() {
        return params;
    }

    @Override
    public boolean isProperSQL() {
        // fixupSchemaPerDatasetConstraint relies on this to store unstorable column types as
        // strings.
        return true;
    }

    public abstract SQLDialect getDialect();

    /** The JDBC URL of the database, without credentials. */
    public abstract String getJdbcUrl();

    /** What connecting to this connection needs. No projects exist on the API node: projectKey is not used. */
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) {
        // Holds this very object, not a copy.
        return new SQLConnectionProvider.SQLConnectionData(this);
    }

    @Override
    public void decryptFields(PasswordEncryptionService encryptionService) {
        // In place: use it on a copy from ConnectionsDAO so the stored settings keep their
        // encrypted form.
        params.password = encryptionService.decryptIfEncrypted(params.password);
    }

    protected String hostAndPort(int defaultPort) {
        // E.g. host "db" with port 0 and default 5432 gives "db:5432"; a negative port falls back
        // too.
        return params.host + ":" + (params.port > 0 ? params.port : defaultPort);
    }
}
