package com.daltetra.lambda.misc;

import com.daltetra.dip.security.audit.AuditTrailSettingsProvider;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.lambda.LambdaContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Dynamic implementation of AuditTrailSettingsProvider.
 * In lambda mode, retrieves the settings from the current config.
 */
public class LambdaAuditTrailSettingsProvider implements AuditTrailSettingsProvider {
    @Autowired
    private LambdaContext lmContext;

    /**
     * The settings are read from the current config on every call, so a reload is seen without
     * restarting; this assumes an audit config is always present.
     */
    public AuditTrailSettings get() {
        return lmContext.getAuditConfig().settings;
    }
}
