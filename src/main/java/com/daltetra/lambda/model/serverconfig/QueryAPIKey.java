package com.daltetra.lambda.model.serverconfig;

import com.daltetra.common.server.APIKeyBase;

/** A key accepted by a service; its secret is stored encrypted once the generation is imported. */
public class QueryAPIKey extends APIKeyBase {
}
