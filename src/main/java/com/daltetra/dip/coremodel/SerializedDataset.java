/*
 * A custom JSON adapter, registered by the static initializer, reads and writes dataset
 * descriptions. On reading, the handler factory looks up the params class for the dataset's type,
 * and the params are parsed into that class. On writing, whatever object params holds is
 * serialized back. Callers then read the params typed through getParamsAs.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

/**
 * A dataset as described in a generation's config. Its "params" are parsed into the params class
 * of its "type" (a JSON object is kept as is for a type this node does not know).
 */
public class SerializedDataset {
    public String name;
    public String type;
    public boolean managed;
    public Schema schema;
    private Object params;

    static {
        // Registered in the static initializer, so the adapter is in place from the first use of
        // this class.
        JSON.registerAdapter(SerializedDataset.class, new ParamsByTypeAdapter());
    }

    public Schema getSchema() {
        return schema;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    /**
     * Class.cast throws ClassCastException when the params were parsed into another class, or
     * stayed a raw JsonElement; null params give null.
     */
    public <T> T getParamsAs(Class<T> clazz) {
        return clazz.cast(params);
    }

    public static class ParamsByTypeAdapter implements JSON.Adapter<SerializedDataset> {
        @Override
        public SerializedDataset deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            JsonObject o = json.getAsJsonObject();
            SerializedDataset sd = new SerializedDataset();
            sd.name = stringOrNull(o.get("name"));
            sd.type = stringOrNull(o.get("type"));
            // A missing or JSON-null "managed" reads as false.
            sd.managed = o.has("managed") && !o.get("managed").isJsonNull() && o.get("managed").getAsBoolean();
            sd.schema = context.deserialize(o.get("schema"), Schema.class);
            JsonElement params = o.get("params");
            if (params != null && !params.isJsonNull()) {
                // Without a type, or when the factory gives no params class for it (null), the
                // params are kept as the raw JsonElement.
                Class<?> paramsClass = sd.type == null ? null : DatasetHandlerFactory.getParamsClass(sd.type);
                sd.params = paramsClass != null ? context.deserialize(params, paramsClass) : params;
            }
            return sd;
        }

        @Override
        public JsonElement serialize(SerializedDataset src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("name", src.name);
            o.addProperty("type", src.type);
            o.addProperty("managed", src.managed);
            // Schema and params are left out when null, and reading leaves both null when they are
            // absent, so a round trip keeps them unset.
            if (src.schema != null) {
                o.add("schema", context.serialize(src.schema));
            }
            if (src.params != null) {
                o.add("params", context.serialize(src.params));
            }
            return o;
        }

        private static String stringOrNull(JsonElement e) {
            // A missing key and a JSON null both map to null.
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }
}
