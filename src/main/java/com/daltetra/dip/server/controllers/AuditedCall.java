package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An admin call whose success is emitted to the audit trail: value holds key, value pairs, where
 * "${name}" stands for the call's path variable or request parameter of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditedCall {
    /**
     * Even length expected. Example: {"action", "delete ${id}"} records action = "delete 42" when
     * id is 42.
     */
    String[] value();
}
