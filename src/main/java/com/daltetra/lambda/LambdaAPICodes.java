/*
 * Error codes for API node calls, each with a display title and a fixability category.
 */
package com.daltetra.lambda;

import com.daltetra.dip.coremodel.InfoMessage;

public enum LambdaAPICodes implements InfoMessage.MessageCode {
    ERR_APINODE_BAD_SERVICE_CREATION_CALL("Bad service creation call", InfoMessage.FixabilityCategory.API_CALL),
    ERR_APINODE_SERVICE_UNKNOWN("Unknown API service", InfoMessage.FixabilityCategory.API_CALL),
    ERR_APINODE_ENDPOINT_NOT_COMPATIBLE("Endpoint is incompatible with request", InfoMessage.FixabilityCategory.API_CALL);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    LambdaAPICodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's name, for example "ERR_APINODE_SERVICE_UNKNOWN".
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
