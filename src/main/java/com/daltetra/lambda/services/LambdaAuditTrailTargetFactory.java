/*
 * Builds an audit trail target from its settings by matching the concrete settings type: Log4J,
 * event server, Kafka, or filesystem-like. Only the event server branch changes its settings. It
 * works on a deep copy, so decrypting the auth key leaves the caller's settings object holding the
 * stored key. It also passes the node type to the target.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.IAuditTrailTargetFactory;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.security.audit.targets.EventServerTarget;
import com.daltetra.dip.security.audit.targets.FsLikeTarget;
import com.daltetra.dip.security.audit.targets.KafkaTarget;
import com.daltetra.dip.security.audit.targets.Log4JTarget;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class LambdaAuditTrailTargetFactory implements IAuditTrailTargetFactory {

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    @Override
    public AuditTarget build(AuditTrailTargetSettings settings) throws IOException, DKUSecurityException, CodedException {
        if (settings instanceof Log4JTargetSettings) {
            return new Log4JTarget((Log4JTargetSettings) settings);
        } else if (settings instanceof EventServerTargetSettings) {
            EventServerTargetSettings eventServerSettings = JSON.deepCopy((EventServerTargetSettings) settings);
            // The decrypted key exists only in the copy handed to this target.
            eventServerSettings.authKey = passwordEncryptionService.decryptIfEncrypted(eventServerSettings.authKey);
            // The node type is passed to the target as its toString text.
            String nodeType = ApplicationConfigurator.getNodeType().toString();
            return new EventServerTarget(eventServerSettings, null, nodeType, null);
        } else if (settings instanceof KafkaTargetSettings) {
            return new KafkaTarget((KafkaTargetSettings) settings);
        } else if (settings instanceof FsLikeTargetSettings) {
            return new FsLikeTarget((FsLikeTargetSettings) settings);
        }
        // Reached for any other settings subclass and for null, since every instanceof test is
        // false for null.
        throw new IllegalArgumentException("Invalid audit target: " + settings);
    }
}
