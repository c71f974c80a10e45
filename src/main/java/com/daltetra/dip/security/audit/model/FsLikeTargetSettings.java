package com.daltetra.dip.security.audit.model;

/** Audit events appended as JSON lines to files under a folder: folder/topic/yyyy-MM-dd.jsonl (UTC days). */
public class FsLikeTargetSettings extends AuditTrailTargetSettings {
    public String folder;

    public FsLikeTargetSettings() {
        super(TargetType.FS_LIKE);
    }
}
