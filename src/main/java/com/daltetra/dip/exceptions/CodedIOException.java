/*
 * An IOException that carries a message code, so it can pass through methods declared to throw
 * IOException while handlers still read the code through ICodedException.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

import java.io.IOException;

public class CodedIOException extends IOException implements ICodedException {
    private static final long serialVersionUID = 1L;
    private final InfoMessage.MessageCode code;

    public CodedIOException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
