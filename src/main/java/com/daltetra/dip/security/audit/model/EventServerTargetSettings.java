package com.daltetra.dip.security.audit.model;

/** Audit events posted as JSON to an event server; authKey may be stored encrypted. */
public class EventServerTargetSettings extends AuditTrailTargetSettings {
    public String url;
    public String authKey;

    public EventServerTargetSettings() {
        super(TargetType.EVENT_SERVER);
    }
}
