/*
 * Keeps connections in the in-memory lambda server config instead of on disk. read merges
 * remappedConnections with the optional bundledConnection, which it stores under the reserved key
 * ___dku_bundled, and write splits them apart again. Both methods lock the config object, so a
 * reader never sees the two fields half-updated.
 */
package com.daltetra.lambda.misc;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A connection DAO that uses the lambda config rather than DSS config and data
 */
public class LambdaConnectionsDAO extends ConnectionsDAO {

    @Autowired
    private LambdaContext context;

    protected ConnectionsFile read() throws IOException {
        LambdaServerConfig config = context.getConfig();
        ConnectionsFile cf;
        synchronized (config) {
            cf = new ConnectionsFile();
            final Map<String, DSSConnection> conns = config.remappedConnections;
            // A copy with one spare slot for the bundled entry, so callers that edit the returned
            // map do not touch the config's own map.
            cf.connections = new HashMap<>(conns.size() + 1);
            cf.connections.putAll(conns);
            if (config.bundledConnection != null) {
                cf.connections.put("___dku_bundled", config.bundledConnection);
            }
        }
        return cf;
    }

    protected ConnectionsFile readUnsafe() throws IOException {
        return read();
    }

    protected void write(ConnectionsFile cf) throws IOException {
        LambdaServerConfig config = context.getConfig();
        synchronized (config) {
            Map<String, DSSConnection> conns = new HashMap<>(cf.connections.size());
            conns.putAll(cf.connections);
            // remove returns null when the key is absent, so writing a file without ___dku_bundled
            // clears the bundled connection.
            config.bundledConnection = conns.remove("___dku_bundled");
            config.remappedConnections = conns;
        }
    }
}
