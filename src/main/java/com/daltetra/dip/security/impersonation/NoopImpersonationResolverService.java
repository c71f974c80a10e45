package com.daltetra.dip.security.impersonation;

/**
 * Which user the processes run as. The API node has no users of its own: one target for all, set
 * from the dev server settings, and no impersonation unless set.
 */
public class NoopImpersonationResolverService {
    private boolean enabled;
    private UserImpersonationTarget target;

    public synchronized void setSettings(boolean enabled, UserImpersonationTarget target) {
        this.enabled = enabled;
        this.target = target;
    }
}
