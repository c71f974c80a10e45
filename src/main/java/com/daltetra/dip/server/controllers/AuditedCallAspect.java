/*
 * Around each method carrying @AuditedCall, runs the call, then builds one "generic" audit event
 * from the annotation's key, value pairs, with each ${name} replaced by the call argument of that
 * name, and emits it.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;

import java.lang.reflect.Parameter;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

/** Emits the audit event of each @AuditedCall method that returns normally. */
@Aspect
public class AuditedCallAspect {
    @Around("@annotation(auditedCall)")
    public Object audit(ProceedingJoinPoint joinpoint, AuditedCall auditedCall) throws Throwable {
        // The call runs first, so an exception it throws propagates from here and no event is
        // emitted.
        Object ret = joinpoint.proceed();
        String[] kv = auditedCall.value();
        Parameter[] params = ((MethodSignature) joinpoint.getSignature()).getMethod().getParameters();
        Object[] args = joinpoint.getArgs();
        AuditTrailService.EmittableAuditObj obj = SpringUtils.getBean(AuditTrailService.class).emittable("generic", null);
        // Keys sit at even indexes, and an odd trailing key has no value, so it is skipped.
        // Example: {"id", "${projectKey}"} with projectKey "P1" adds id=P1.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            obj.with(kv[i], substitute(kv[i + 1], params, args));
        }
        obj.emit();
        return ret;
    }

    /** Replaces ${name} by the value of the method's argument of that name. */
    private static String substitute(String value, Parameter[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            String ref = "${" + params[i].getName() + "}";
            if (value.contains(ref)) {
                value = value.replace(ref, String.valueOf(args[i]));
            }
        }
        return value;
    }
}
