/*
 * Lists the message codes specific to the lambda server, each carrying a title and a fixability
 * category for InfoMessage.
 */
package com.daltetra.lambda.misc;

import com.daltetra.dip.coremodel.InfoMessage;

public enum LambdaCodes implements InfoMessage.MessageCode {
    /*
     * [ERR_LAMBDA] No connection for bundled data
     */
    ERR_LAMBDA_NO_BUNDLED_CONNECTION("No connection for bundled data", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC)
    ;

    LambdaCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * Uses the constant's name as the code, so the only code here is
     * ERR_LAMBDA_NO_BUNDLED_CONNECTION.
     */
    public String getCode() {
        return name();
    }

    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;
}
