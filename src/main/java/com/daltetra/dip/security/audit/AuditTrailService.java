package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Emits audit events to the configured targets. An event gets its time and the call context of
 * the emitting thread, then is sent on a background thread (a bounded queue: when it is full,
 * events are dropped and logged).
 */
public class AuditTrailService {
    @Autowired
    private AuditTrailSettingsProvider settingsProvider;
    @Autowired
    private IAuditTrailTargetFactory targetFactory;

    private volatile List<AuditTarget> targets = new ArrayList<>();
    private final ExecutorService sender = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(10000), r -> {
                Thread t = new Thread(r, "audit-trail-sender");
                t.setDaemon(true);
                return t;
            }, (r, executor) -> logger.warn("Audit queue full, dropping an audit event"));

    /** An event that the code fills, then emits. */
    public class EmittableAuditObj extends AuditObj {
        EmittableAuditObj(String topic, String routingKey) {
            super(topic, routingKey);
        }

        @Override
        public EmittableAuditObj with(String key, String value) {
            super.with(key, value);
            return this;
        }

        @Override
        public EmittableAuditObj with(String key, JsonElement value) {
            super.with(key, value);
            return this;
        }

        /** Adds every field of obj (nothing when obj is null). */
        public EmittableAuditObj withAll(JsonObject obj) {
            if (obj != null) {
                obj.entrySet().forEach(e -> this.obj.add(e.getKey(), e.getValue()));
            }
            return this;
        }

        public void emit() {
            AuditTrailService.this.emit(this);
        }
    }

    @PostConstruct
    public void init() {
        reconfigure(settingsProvider.get());
    }

    public synchronized void reconfigure(AuditTrailSettings settings) {
        List<AuditTarget> newTargets = new ArrayList<>();
        if (settings != null) {
            for (AuditTrailTargetSettings ts : settings.targets) {
                try {
                    newTargets.add(targetFactory.build(ts));
                } catch (Exception e) {
                    logger.error("Failed to set up audit target " + ts.getClass().getSimpleName(), e);
                }
            }
        }
        List<AuditTarget> old = targets;
        targets = newTargets;
        sender.submit(() -> old.forEach(AuditTarget::close));
    }

    public EmittableAuditObj emittable(String topic, String routingKey) {
        return new EmittableAuditObj(topic, routingKey);
    }

    /** An event of the "generic" topic with the given message type. */
    public EmittableAuditObj generic(String msgType) {
        return emittable("generic", null).with("msgType", msgType);
    }

    public void emit(AuditObj obj) {
        JsonObject event = new JsonObject();
        event.addProperty("timestamp", Instant.now().toString());
        event.addProperty("topic", obj.getTopic());
        event.add("callContext", AuditContextBase.toJson());
        obj.get().entrySet().forEach(e -> event.add(e.getKey(), e.getValue()));
        List<AuditTarget> current = targets;
        sender.submit(() -> {
            for (AuditTarget target : current) {
                try {
                    target.emit(obj.getTopic(), obj.getRoutingKey(), event);
                } catch (Exception e) {
                    logger.warn("Failed to send an audit event to " + target.getClass().getSimpleName(), e);
                }
            }
        });
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.audit");
}
