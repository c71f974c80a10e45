package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

/**
 * How the API deployer gets the activity metrics of the node, parsed into the subclass that its
 * "type" names. Its adapter is registered when this class is initialized (BuiltinsLoader).
 */
public abstract class ActivityMonitoringSettings {
    public enum Mode {
        PUSH_EXPLICIT,
        PULL,
        DISABLED
    }

    /**
     * Set by each subclass constructor and read by the adapter to pick the subclass, so it has to
     * match the class.
     */
    public Mode type;

    protected ActivityMonitoringSettings(Mode type) {
        this.type = type;
    }

    static {
        // A parse of this type that runs before this class is initialized cannot pick a subclass.
        JSON.registerAdapter(ActivityMonitoringSettings.class, new PolymorphicAdapter());
    }

    /** The node sends its metrics every minute. */
    public abstract static class Push extends ActivityMonitoringSettings {
        /**
         * Abstract: no Mode maps to Push itself.
         */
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

    /**
     * An unknown type string fails earlier, in Mode.valueOf, with IllegalArgumentException; a null
     * one fails with NullPointerException.
     */
    private static Class<? extends ActivityMonitoringSettings> settingsClass(Mode mode) {
        switch (mode) {
        case PUSH_EXPLICIT:
            return PushExplicit.class;
        case PULL:
            return Pull.class;
        case DISABLED:
            return Disabled.class;
        }
        // Reached only for a Mode added without a case above, which fails every parse of that
        // type.
        throw ErrorContext.iaef("Unsupported activity monitoring type: %s", mode);
    }

    public static class PolymorphicAdapter extends JSON.TypeFieldAdapter<ActivityMonitoringSettings> {
        @Override
        protected Class<? extends ActivityMonitoringSettings> classOf(String type) {
            return settingsClass(Mode.valueOf(type));
        }
    }
}
