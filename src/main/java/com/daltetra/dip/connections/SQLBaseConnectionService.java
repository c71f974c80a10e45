package com.daltetra.dip.connections;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;

/** Opens JDBC connections to the SQL connections of the node. */
public class SQLBaseConnectionService {
    @Autowired
    private PasswordEncryptionService encryptionService;

    /**
     * A new JDBC connection with autocommit off: work done on it is kept only once committed. The
     * password is decrypted for connecting only; the connection object is not changed.
     */
    public Connection openConnection(AbstractSQLConnection connection) throws SQLException {
        AbstractSQLConnection.SQLConnectionParams params = connection.getParams();
        Properties props = new Properties();
        // Properties rejects null values, so a missing user or password is left out.
        if (params.user != null) {
            props.setProperty("user", params.user);
        }
        if (params.password != null) {
            props.setProperty("password", encryptionService.decryptIfEncrypted(params.password));
        }
        String url = connection.getJdbcUrl();
        // Only the URL and user are logged, never the password.
        logger.infoV("Connecting to %s as %s", url, params.user);
        Connection jdbcConn = DriverManager.getConnection(url, props);
        try {
            jdbcConn.setAutoCommit(false);
        } catch (SQLException e) {
            // Closed before rethrowing, as the caller never gets a connection to close.
            jdbcConn.close();
            throw e;
        }
        return jdbcConn;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.connections.sql");
}
