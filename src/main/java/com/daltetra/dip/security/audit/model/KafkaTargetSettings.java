package com.daltetra.dip.security.audit.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Audit events sent as JSON records to a Kafka topic. producerProperties are passed to the producer
 * as they are (security settings for instance).
 */
public class KafkaTargetSettings extends AuditTrailTargetSettings {
    public String bootstrapServers;
    public String topic;
    public Map<String, String> producerProperties = new HashMap<>();

    public KafkaTargetSettings() {
        super(TargetType.KAFKA);
    }
}
