package com.daltetra.dip.connections;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection of the node (a value of the server config's remappedConnections or its
 * bundledConnection), parsed into the class that its "type" names in CLASSES_BY_TYPE.
 */
public abstract class DSSConnection {
    /** Name of the connection; set from the name it is found under. */
    public String name;
    public String type;

    /**
     * A type missing here cannot be parsed, so adding a connection class takes an entry too.
     */
    private static final Map<String, Class<? extends DSSConnection>> CLASSES_BY_TYPE = new HashMap<>();

    static {
        CLASSES_BY_TYPE.put("PostgreSQL", PostgreSQLConnection.class);
        CLASSES_BY_TYPE.put("MySQL", MySQLConnection.class);
        CLASSES_BY_TYPE.put("Oracle", OracleConnection.class);
        CLASSES_BY_TYPE.put("HuggingFaceLocal", HuggingFaceLocalConnection.class);
        CLASSES_BY_TYPE.put("ChatCompletion", ChatCompletionConnection.class);
        // Registered after the map is filled, in the class's static initializer.
        JSON.registerAdapter(DSSConnection.class, new PolymorphicAdapter());
    }

    public String getType() {
        return type;
    }

    /** Whether this is a SQL database reached through JDBC (an AbstractSQLConnection). */
    public boolean isProperSQL() {
        return false;
    }

    public static class PolymorphicAdapter extends JSON.TypeFieldAdapter<DSSConnection> {
        @Override
        protected Class<? extends DSSConnection> classOf(String type) {
            Class<? extends DSSConnection> clazz = CLASSES_BY_TYPE.get(type);
            if (clazz == null) {
                // A null or unknown type fails rather than falling back to some class.
                throw ErrorContext.iaef("Unsupported connection type: %s", type);
            }
            return clazz;
        }
    }
}
