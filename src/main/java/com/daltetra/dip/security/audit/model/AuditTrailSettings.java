package com.daltetra.dip.security.audit.model;

import java.util.ArrayList;
import java.util.List;

/** Where the audit trail goes: one settings object per target. */
public class AuditTrailSettings {
    public List<AuditTrailTargetSettings> targets = new ArrayList<>();
}
