package com.daltetra.lambda.model.serverconfig;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.utils.JSON;

/** A key of the admin API, stored in config/adminkeys.json. */
public class AdminAPIKey extends APIKeyBase {
    /** Drops the field, so that it is left out of the JSON sent back to the admin API. */
    public void clearManagedKeyField() {
        // Changes this object in place; copies made before it keep their managedKey.
        managedKey = null;
    }

    @Override
    public AdminAPIKey deepCopy() {
        return JSON.deepCopy(this);
    }
}
