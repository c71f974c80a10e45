package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Sends each event as a JSON string record to the configured Kafka topic, keyed by its routing key.
 * Sending is asynchronous: a failed delivery is logged.
 */
public class KafkaTarget implements AuditTarget {
    private final String topic;
    private final KafkaProducer<String, String> producer;

    public KafkaTarget(KafkaTargetSettings settings) {
        if (StringUtils.isBlank(settings.bootstrapServers) || StringUtils.isBlank(settings.topic)) {
            throw ErrorContext.iae("The Kafka audit target needs bootstrap servers and a topic");
        }
        Properties props = new Properties();
        if (settings.producerProperties != null) {
            props.putAll(settings.producerProperties);
        }
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, settings.bootstrapServers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        this.topic = settings.topic;
        this.producer = new KafkaProducer<>(props);
    }

    @Override
    public void emit(String auditTopic, String routingKey, JsonObject event) {
        producer.send(new ProducerRecord<>(topic, routingKey, event.toString()), (metadata, e) -> {
            if (e != null) {
                logger.warn("Failed to send an audit event to Kafka topic " + topic, e);
            }
        });
    }

    @Override
    public void close() {
        producer.close(Duration.ofSeconds(10));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.audit.kafka");
}
