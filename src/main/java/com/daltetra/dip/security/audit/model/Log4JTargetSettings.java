package com.daltetra.dip.security.audit.model;

/** Audit events written as JSON lines to a log4j category. */
public class Log4JTargetSettings extends AuditTrailTargetSettings {
    public String category = "dku.audit.log";

    public Log4JTargetSettings() {
        super(TargetType.LOG4J);
    }
}
