/*
 * Pairs an unchecked IllegalArgumentException with a message code that getCode exposes through
 * ICodedException, so handlers can read the code without knowing which exception class carried it.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

/** A caller error (HTTP 400) with a message code. */
public class APIIllegalArgumentException extends IllegalArgumentException implements ICodedException {
    private static final long serialVersionUID = 1L;
    private final InfoMessage.MessageCode code;

    public APIIllegalArgumentException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
