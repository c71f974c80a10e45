package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The connections of the node, by name. Each call hands out a copy of the stored connection, so
 * that decrypting or changing it never alters the stored settings.
 */
public abstract class ConnectionsDAO {
    public static class ConnectionsFile {
        public Map<String, DSSConnection> connections = new HashMap<>();
    }

    protected abstract ConnectionsFile read() throws IOException;

    /** A copy of the connection of that name, or null if there is none. */
    public DSSConnection getConnection(AuthCtx authCtx, String name) throws IOException {
        DSSConnection conn = read().connections.get(name);
        if (conn == null) {
            return null;
        }
        // Deep copy, so callers decrypting in place never touch what read() returned.
        DSSConnection copy = JSON.deepCopy(conn);
        // The map key wins over any name stored in the connection itself.
        copy.name = name;
        return copy;
    }

    /** A copy of the connection of that name; fails if there is none. */
    public DSSConnection getMandatoryConnection(AuthCtx authCtx, String name) throws IOException {
        DSSConnection conn = getConnection(authCtx, name);
        if (conn == null) {
            // Callers of this variant need no null check.
            throw ErrorContext.iaef("Connection does not exist: %s", name);
        }
        return conn;
    }
}
