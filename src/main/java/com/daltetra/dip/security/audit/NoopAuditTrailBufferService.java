package com.daltetra.dip.security.audit;

/** Keeps no buffer of recent audit events: the API node serves none back. */
public class NoopAuditTrailBufferService {
}
