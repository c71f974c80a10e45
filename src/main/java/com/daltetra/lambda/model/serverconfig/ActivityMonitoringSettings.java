package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * How the API deployer gets the activity metrics of the node, parsed into the subclass that its
 * "type" names. The adapter is registered when this class is initialized; the annotation covers
 * a parse that happens before that.
 */
@JsonAdapter(ActivityMonitoringSettings.PolymorphicAdapter.class)
public abstract class ActivityMonitoringSettings {
    public enum Mode {
        PUSH_EXPLICIT,
        PULL,
        DISABLED
    }

    public Mode type;

    protected ActivityMonitoringSettings(Mode type) {
        this.type = type;
    }

    static {
        JSON.registerAdapter(ActivityMonitoringSettings.class, new PolymorphicAdapter());
    }

    /** The node sends its metrics every minute. */
    public abstract static class Push extends ActivityMonitoringSettings {
        protected Push(Mode type) {
            super(type);
        }
    }

    /** The node sends its metrics to the given deployer URL. */
    public static class PushExplicit extends Push {
        public String activityServerAPIURL;
        /** May be stored encrypted. */
        public String apiKey;
        public boolean trustAllSSLCertificates;

        public PushExplicit() {
            super(Mode.PUSH_EXPLICIT);
        }
    }

    /** The deployer fetches the metrics from /admin/api/activity-metrics. */
    public static class Pull extends ActivityMonitoringSettings {
        public Pull() {
            super(Mode.PULL);
        }
    }

    public static class Disabled extends ActivityMonitoringSettings {
        public Disabled() {
            super(Mode.DISABLED);
        }
    }

    private static Class<? extends ActivityMonitoringSettings> settingsClass(Mode mode) {
        switch (mode) {
        case PUSH_EXPLICIT:
            return PushExplicit.class;
        case PULL:
            return Pull.class;
        case DISABLED:
            return Disabled.class;
        }
        throw ErrorContext.iaef("Unsupported activity monitoring type: %s", mode);
    }

    public static class PolymorphicAdapter implements JSON.Adapter<ActivityMonitoringSettings> {
        @Override
        public ActivityMonitoringSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonObject()) {
                throw ErrorContext.iae("Activity monitoring settings must be a JSON object");
            }
            JsonElement typeElt = json.getAsJsonObject().get("type");
            if (typeElt == null || typeElt.isJsonNull()) {
                throw ErrorContext.iae("Activity monitoring settings have no 'type'");
            }
            Mode mode;
            try {
                mode = Mode.valueOf(typeElt.getAsString());
            } catch (IllegalArgumentException | UnsupportedOperationException | IllegalStateException e) {
                throw ErrorContext.iaef("Unknown activity monitoring type: %s", typeElt);
            }
            return context.deserialize(json, settingsClass(mode));
        }

        @Override
        public JsonElement serialize(ActivityMonitoringSettings src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }
    }
}
