/*
 * Shared pieces for aspects that trace HTTP calls: the handler's @RequestMapping pattern, the
 * audit context's call path, and a per-call context object. The context's methods must run as
 * logStart, then logDone, then emitAudit. Each one reads fields the previous one set, so with
 * another order the HTTP method, path or outcome come out null or wrong.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.web.bind.annotation.RequestMapping;

/** Logging and audit of every HTTP call: one log line at start and end, one "apicalls" audit event. */
public abstract class CallTracingAspectBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.tracing.calls");

    /** The path pattern of the method's @RequestMapping, as written there. */
    protected String getMapping(Method method) {
        RequestMapping rm = method.getAnnotation(RequestMapping.class);
        // In @RequestMapping, value and path are aliases. value is taken when set, else path, and
        // only the first pattern is kept, or "" when neither has one.
        String[] paths = rm.value().length > 0 ? rm.value() : rm.path();
        return paths.length > 0 ? paths[0] : "";
    }

    protected void setAuditContext(String mapping) {
        AuditContextBase.setCallPath(mapping);
    }

    protected AllCallsLoggingContext buildAllCallsLoggingContext(ProceedingJoinPoint joinpoint, MethodSignature signature) {
        // Only the method name is kept. Subclasses can override this to build a richer context.
        return new AllCallsLoggingContext(signature.getMethod().getName());
    }

    public class AllCallsLoggingContext {
        private final String methodName;
        private String mapping;
        private Throwable thrown;
        private String httpMethod;

        AllCallsLoggingContext(String methodName) {
            this.methodName = methodName;
        }

        public void logStart(String mapping, String user, String details, HttpServletRequest request) {
            this.mapping = mapping;
            // The HTTP method is stored here because logDone and emitAudit read it. With no
            // request it stays null and prints as "null".
            this.httpMethod = request != null ? request.getMethod() : null;
            logger.info("[" + httpMethod + " " + mapping + "] start (" + methodName + ")");
        }

        public void logDone(String mapping, String user, String details, long ms, Throwable thrown, HttpServletRequest request) {
            // The exception recorded here decides SUCCESS or FAILURE in emitAudit.
            this.thrown = thrown;
            if (thrown == null) {
                logger.info("[" + httpMethod + " " + mapping + "] done in " + ms + "ms");
            } else {
                logger.info("[" + httpMethod + " " + mapping + "] failed in " + ms + "ms: " + thrown);
            }
        }

        public void emitAudit(long ms) {
            AuditTrailService.EmittableAuditObj obj = SpringUtils.getBean(AuditTrailService.class)
                    .emittable("apicalls", null).with("msgType", "api-call").with("path", mapping)
                    .with("method", httpMethod).with("timeMS", Long.toString(ms))
                    .with("outcome", thrown == null ? "SUCCESS" : "FAILURE");
            if (thrown != null) {
                // String.valueOf turns a null exception message into "null" instead of failing.
                obj.with("error", String.valueOf(thrown.getMessage()));
            }
            obj.emit();
        }
    }

    /** A call that failed for want of valid credentials is logged, with the host that refused it. */
    protected void reportPossibleAuthenticationFailure(Throwable thrown, String hostname) {
        if (thrown instanceof DKUSecurityException || thrown instanceof SecurityException) {
            logger.warn("Authentication or authorization failure on " + hostname + ": " + thrown.getMessage());
        }
    }
}
