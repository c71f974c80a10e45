package com.daltetra.common.server;

import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang.StringUtils;

/** An API key: its secret ("key", plain, hashed or encrypted as stored) and what describes it. */
public class APIKeyBase {
    public String id;
    public String key;
    public String label;
    public String description;
    public long createdOn;
    public String createdBy;
    /** Set on keys provisioned by the deployer: they authenticate but are neither listed nor deleted through the API. */
    public Boolean managedKey;

    /** Drops the secret, so that a listing does not hand out stored hashes. */
    public void redactKeySecret() {
        key = null;
    }

    public boolean isValidKey() {
        // A blank secret, as left by redactKeySecret, is never a valid key.
        return StringUtils.isNotBlank(key);
    }

    public boolean isManagedKey() {
        // A null managedKey counts as not managed.
        return Boolean.TRUE.equals(managedKey);
    }

    public APIKeyBase deepCopy() {
        return JSON.deepCopy(this);
    }
}
