/*
 * A checked exception that carries a message code set at construction; getCode returns it through
 * ICodedException, the same way the other coded exceptions do.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

public class CodedException extends Exception implements ICodedException {
    private static final long serialVersionUID = 1L;
    private final InfoMessage.MessageCode code;

    public CodedException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
