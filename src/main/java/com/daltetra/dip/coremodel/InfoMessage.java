/*
 * Types for message codes: each code gives its code, title and fixability category.
 */
package com.daltetra.dip.coremodel;

public class InfoMessage {
    public enum FixabilityCategory {
        API_CALL,
        ADMIN_SETTINGS_MISC
    }

    public interface MessageCode {
        String getCode();
        String getCodeTitle();
        FixabilityCategory getFixability();
    }
}
