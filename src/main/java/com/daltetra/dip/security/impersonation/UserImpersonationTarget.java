package com.daltetra.dip.security.impersonation;

/** The unix user (and group, when set) that impersonated processes run as. */
public class UserImpersonationTarget {
    public final String unixUser;
    public final String unixGroup;

    /**
     * Both fields are final, so a target never changes once built.
     */
    public UserImpersonationTarget(String unixUser, String unixGroup) {
        this.unixUser = unixUser;
        this.unixGroup = unixGroup;
    }
}
