package com.daltetra.dip;

/** Optional behaviours, on when the parameter dku.feature.NAME is true (see DKUApp.getParams). */
public class FeatureFlags {
    public static boolean isEnabled(String name) {
        // Reads dip.properties on every call. An unset or non-"true" value means off.
        return DKUApp.getParams().getBoolParam("dku.feature." + name, false);
    }
}
