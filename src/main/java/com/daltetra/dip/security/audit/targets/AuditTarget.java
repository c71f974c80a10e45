package com.daltetra.dip.security.audit.targets;

import com.google.gson.JsonObject;

/** Where audit events go. */
public interface AuditTarget {
    /** Sends one event, on the topic it belongs to (routingKey may be null). */
    void emit(String topic, String routingKey, JsonObject event) throws Exception;

    default void close() {
    }
}
