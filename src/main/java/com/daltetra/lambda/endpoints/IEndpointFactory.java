/*
 * Contract for turning an endpoint config and its service generation context into a handler;
 * implementations may fail with I/O, SQL or security errors.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import java.io.IOException;
import java.sql.SQLException;

public interface IEndpointFactory {
    /**
     * Constructs and returns a endpoint handler (or handler group).
     */
    public LambdaEndpointHandler<?> build(LambdaEndpointConfig conf, ServiceGenContext context)
            throws IOException, DKUSecurityException, SQLException;
}
