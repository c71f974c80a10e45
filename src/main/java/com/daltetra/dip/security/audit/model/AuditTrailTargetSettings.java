package com.daltetra.dip.security.audit.model;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * The settings of one audit target, parsed into the subclass that their "type" names. The adapter
 * is registered when this class is initialized; the annotation covers a parse that happens before that.
 */
@JsonAdapter(AuditTrailTargetSettings.PolymorphicAdapter.class)
public abstract class AuditTrailTargetSettings {
    public enum TargetType {
        LOG4J,
        EVENT_SERVER,
        KAFKA,
        FS_LIKE
    }

    public TargetType type;

    protected AuditTrailTargetSettings(TargetType type) {
        this.type = type;
    }

    static {
        JSON.registerAdapter(AuditTrailTargetSettings.class, new PolymorphicAdapter());
    }

    private static Class<? extends AuditTrailTargetSettings> settingsClass(TargetType type) {
        switch (type) {
        case LOG4J:
            return Log4JTargetSettings.class;
        case EVENT_SERVER:
            return EventServerTargetSettings.class;
        case KAFKA:
            return KafkaTargetSettings.class;
        case FS_LIKE:
            return FsLikeTargetSettings.class;
        }
        throw ErrorContext.iaef("Unsupported audit target type: %s", type);
    }

    public static class PolymorphicAdapter implements JSON.Adapter<AuditTrailTargetSettings> {
        @Override
        public AuditTrailTargetSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonObject()) {
                throw ErrorContext.iae("An audit target must be a JSON object");
            }
            JsonElement typeElt = json.getAsJsonObject().get("type");
            if (typeElt == null || typeElt.isJsonNull()) {
                throw ErrorContext.iae("An audit target has no 'type'");
            }
            TargetType type;
            try {
                type = TargetType.valueOf(typeElt.getAsString());
            } catch (IllegalArgumentException | UnsupportedOperationException | IllegalStateException e) {
                throw ErrorContext.iaef("Unknown audit target type: %s", typeElt);
            }
            return context.deserialize(json, settingsClass(type));
        }

        @Override
        public JsonElement serialize(AuditTrailTargetSettings src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }
    }
}
