package com.daltetra.dip.security.audit.model;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

/**
 * The settings of one audit target, parsed into the subclass that their "type" names. Its adapter is
 * registered when this class is initialized (BuiltinsLoader).
 */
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

    public static class PolymorphicAdapter extends JSON.TypeFieldAdapter<AuditTrailTargetSettings> {
        @Override
        protected Class<? extends AuditTrailTargetSettings> classOf(String type) {
            return settingsClass(TargetType.valueOf(type));
        }
    }
}
