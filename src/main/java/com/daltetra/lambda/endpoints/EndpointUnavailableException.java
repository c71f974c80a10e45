/*
 * Unchecked exception for an endpoint that cannot serve; as an IllegalStateException it needs no
 * throws clause.
 */
package com.daltetra.lambda.endpoints;

public class EndpointUnavailableException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public EndpointUnavailableException(String message) {
        super(message);
    }

}
