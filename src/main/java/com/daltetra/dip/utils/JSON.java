/*
 * Centralizes JSON conversion on two Gson instances, one compact and one pretty-printing, built
 * lazily from the registered adapters. registerAdapter stores an adapter and drops both cached
 * instances, so the next call rebuilds them with every adapter registered so far. The parse
 * methods turn null input, blank text or a JSON null into a null result rather than an error.
 * TypeFieldAdapter lets a base class be read as the subclass named by its "type" field.
 */
package com.daltetra.dip.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Gson-based JSON helpers; adapters registered with registerAdapter apply to every later call. */
public class JSON {
    public interface Adapter<T> extends JsonSerializer<T>, JsonDeserializer<T> {}

    /** Parses an object into the subclass that its "type" field names; writes the fields of the actual class. */
    public abstract static class TypeFieldAdapter<T> implements Adapter<T> {
        /** The class of a type name; throws IllegalArgumentException for an unknown one. */
        protected abstract Class<? extends T> classOf(String type);

        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // For example, {"type":"a", ...} is deserialized as classOf("a"), whose fields are
            // then read from the same object; a non-object or a non-primitive "type" is rejected.
            JsonElement type = json.isJsonObject() ? json.getAsJsonObject().get("type") : null;
            if (type == null || !type.isJsonPrimitive()) {
                throw ErrorContext.iaef("A %s must be a JSON object with a 'type'", ((Class<?>) typeOfT).getSimpleName());
            }
            return context.deserialize(json, classOf(type.getAsString()));
        }

        @Override
        public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
            // Serializing by the runtime class writes the subclass's own fields, not only those
            // declared in T.
            return context.serialize(src, src.getClass());
        }
    }

    /**
     * Keyed by exact class and kept in registration order; registering a class again replaces its
     * adapter.
     */
    private static final Map<Class<?>, Adapter<?>> adapters = new LinkedHashMap<>();
    private static volatile Gson gson;
    private static volatile Gson prettyGson;

    public static synchronized <T> void registerAdapter(Class<T> clazz, Adapter<T> adapter) {
        adapters.put(clazz, adapter);
        // Clearing the caches makes the next gson() or prettyGson() call rebuild with the new
        // adapter.
        gson = null;
        prettyGson = null;
    }

    private static synchronized Gson build(boolean pretty) {
        // Static and transient fields are left out, NaN and infinities are written instead of
        // throwing, and characters such as < and & are not HTML-escaped.
        GsonBuilder builder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                .serializeSpecialFloatingPointValues().disableHtmlEscaping();
        for (Map.Entry<Class<?>, Adapter<?>> e : adapters.entrySet()) {
            builder.registerTypeAdapter(e.getKey(), e.getValue());
        }
        if (pretty) {
            builder.setPrettyPrinting();
        }
        return builder.create();
    }

    public static Gson gson() {
        Gson g = gson;
        if (g == null) {
            // The fast path reads the volatile field without locking; only the build itself is
            // synchronized.
            g = gson = build(false);
        }
        return g;
    }

    private static Gson prettyGson() {
        Gson g = prettyGson;
        if (g == null) {
            g = prettyGson = build(true);
        }
        return g;
    }

    public static String json(Object o) {
        return gson().toJson(o);
    }

    public static String pretty(Object o) {
        return prettyGson().toJson(o);
    }

    public static <T> T parse(String s, Class<T> clazz) {
        // Null, empty or whitespace-only text yields null, so an empty file read through parseFile
        // also gives null.
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return gson().fromJson(s, clazz);
    }

    public static <T> T parse(InputStream is, Class<T> clazz) throws IOException {
        // The bytes are read as UTF-8, and closing the reader also closes the caller's stream.
        try (Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            JsonElement e = com.google.gson.JsonParser.parseReader(r);
            // A document that is just the literal null gives null.
            return e.isJsonNull() ? null : gson().fromJson(e, clazz);
        }
    }

    public static <T> T parse(JsonElement e, Class<T> clazz) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return gson().fromJson(e, clazz);
    }

    public static <T> T parseFile(File f, Class<T> clazz) throws IOException {
        return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), clazz);
    }

    public static void prettyToFile(Object o, File f) throws IOException {
        DKUFileUtils.mkdirsParent(f);
        // Creates missing parent folders, then replaces any existing content of the file.
        Files.write(f.toPath(), pretty(o).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        if (o == null) {
            return null;
        }
        // Copies through a JSON tree using the runtime class and the registered adapters, so
        // static and transient fields are not carried over.
        return (T) gson().fromJson(gson().toJsonTree(o), o.getClass());
    }

    public static JsonObject toJsonObject(Object o) {
        JsonElement e = gson().toJsonTree(o);
        // Returns null when o serializes to something other than an object, such as a string or an
        // array.
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static JsonArray toJsonArray(Object o) {
        JsonElement e = gson().toJsonTree(o);
        return e.isJsonArray() ? e.getAsJsonArray() : null;
    }
}
