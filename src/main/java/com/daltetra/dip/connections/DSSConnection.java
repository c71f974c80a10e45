package com.daltetra.dip.connections;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection of the node (a value of the server config's remappedConnections or its
 * bundledConnection), parsed into the class that its "type" names in CLASSES_BY_TYPE.
 */
@JsonAdapter(DSSConnection.PolymorphicAdapter.class)
public abstract class DSSConnection {
    /** Name of the connection; set from the name it is found under. */
    public String name;
    public String type;

    private static final Map<String, Class<? extends DSSConnection>> CLASSES_BY_TYPE = new HashMap<>();

    static {
        CLASSES_BY_TYPE.put("PostgreSQL", PostgreSQLConnection.class);
        CLASSES_BY_TYPE.put("MySQL", MySQLConnection.class);
        CLASSES_BY_TYPE.put("Oracle", OracleConnection.class);
        CLASSES_BY_TYPE.put("HuggingFaceLocal", HuggingFaceLocalConnection.class);
        CLASSES_BY_TYPE.put("ChatCompletion", ChatCompletionConnection.class);
        JSON.registerAdapter(DSSConnection.class, new PolymorphicAdapter());
    }

    public String getType() {
        return type;
    }

    /** Whether this is a SQL database reached through JDBC (an AbstractSQLConnection). */
    public boolean isProperSQL() {
        return false;
    }

    public static class PolymorphicAdapter implements JSON.Adapter<DSSConnection> {
        @Override
        public DSSConnection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonObject()) {
                throw ErrorContext.iae("A connection must be a JSON object");
            }
            JsonElement typeElt = json.getAsJsonObject().get("type");
            if (typeElt == null || typeElt.isJsonNull()) {
                throw ErrorContext.iae("A connection has no 'type'");
            }
            Class<? extends DSSConnection> clazz = CLASSES_BY_TYPE.get(typeElt.getAsString());
            if (clazz == null) {
                throw ErrorContext.iaef("Unsupported connection type: %s", typeElt.getAsString());
            }
            return context.deserialize(json, clazz);
        }

        @Override
        public JsonElement serialize(DSSConnection src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }
    }
}
