package com.daltetra.dip.security.impersonation;

/**
 * Which user the processes run as. The API node has no users of its own and its processes run as
 * the server's user (InsecureProcessesLaunchService), so the settings given are not kept.
 */
public class NoopImpersonationResolverService {
    /**
     * Empty: enabled and target are dropped, even when enabled is true.
     */
    public void setSettings(boolean enabled, UserImpersonationTarget target) {
    }
}
