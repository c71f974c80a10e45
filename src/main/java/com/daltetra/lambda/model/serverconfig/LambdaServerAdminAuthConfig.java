/*
 * Holds the admin API keys as one list, empty by default.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** The config/adminkeys.json file. */
public class LambdaServerAdminAuthConfig {
    public List<AdminAPIKey> keys = new ArrayList<>();
}
