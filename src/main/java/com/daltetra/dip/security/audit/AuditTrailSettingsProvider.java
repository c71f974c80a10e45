package com.daltetra.dip.security.audit;

import com.daltetra.dip.security.audit.model.AuditTrailSettings;

public interface AuditTrailSettingsProvider {
    AuditTrailSettings get();
}
