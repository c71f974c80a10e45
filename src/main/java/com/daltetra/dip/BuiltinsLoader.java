package com.daltetra.dip;

import com.daltetra.dip.utils.DKUtils;

/**
 * Loads the builtin polymorphic types: their static blocks register the JSON adapters that parse
 * them by type, which must be in place before any file that holds them is read.
 */
public class BuiltinsLoader {
    public static void load() {
        for (Class<?> clazz : new Class<?>[] {
                com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings.class,
                com.daltetra.dip.security.audit.model.AuditTrailTargetSettings.class,
                com.daltetra.dip.connections.DSSConnection.class,
                com.daltetra.dip.coremodel.SerializedDataset.class,
        }) {
            // Static blocks run once per class, so calling load() again registers nothing new.
            DKUtils.forceInit(clazz);
        }
    }
}
