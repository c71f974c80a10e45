package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

/** An exception that carries a message code. */
public interface ICodedException {
    /**
     * Returns the code given to the constructor, as given.
     */
    InfoMessage.MessageCode getCode();
}
