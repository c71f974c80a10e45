package com.daltetra.dip.security.audit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** An audit event: a topic and the event's fields. */
public class AuditObj {
    private final String topic;
    private final String routingKey;
    protected final JsonObject obj = new JsonObject();

    public AuditObj(String topic) {
        this(topic, null);
    }

    public AuditObj(String topic, String routingKey) {
        this.topic = topic;
        this.routingKey = routingKey;
    }

    public AuditObj with(String key, String value) {
        obj.addProperty(key, value);
        return this;
    }

    public AuditObj with(String key, JsonElement value) {
        obj.add(key, value);
        return this;
    }

    public String getTopic() {
        return topic;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public JsonObject get() {
        return obj;
    }
}
