/*
 * Spring around-advice for every method annotated with @RequestMapping. For each call it sets the
 * audit context, times the call with a registry timer named after the mapping, and records the
 * client IP. It logs the start and end of the call and emits an audit unless the mapping is in
 * ignoredForLoggingAndAudit. Ignored calls are still timed. The finally block resets per-thread
 * logging and audit state whether the call succeeds or throws.
 */
package com.daltetra.lambda;

import com.codahale.metrics.Timer;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.controllers.CallTracingAspectBase;
import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Order(1)
public class LambdaCallTracingAspect extends CallTracingAspectBase {

    /**
     * Static, so it is shared by every aspect instance; entries are compared with the mapping
     * string of each call.
     */
    static final Set<String> ignoredForLoggingAndAudit = new HashSet<>();

    static {
        ignoredForLoggingAndAudit.add("/monitoring/api/{serviceId}/isAliveSimple");
    }

    // Excludes the prediction calls from call logging and audit
    public static void setIgnoredQueryCalls() {
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict");
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict-simple");
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict-multi");
    }

    private String hostname = null;

    private static DKULogger logger = DKULogger.getLogger("dku.tracing");

    /**
     * Looks up the host name once per instance and caches it; after a lookup failure it caches "",
     * so the lookup is not retried.
     */
    public String getLambdaHost() {
        if (hostname == null) {
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                logger.info("Failed to get hostname for audit logs : " + e.getMessage());
                hostname = "";
            }
        }
        return hostname;
    }

    @Around("traceRequestMapping()")
    public Object doCall(ProceedingJoinPoint joinpoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinpoint.getSignature();
        Method method = signature.getMethod();

        String mapping = getMapping(method);

        setAuditContext(mapping);

        DKULogger.startCurrentCall();
        // Slashes in the mapping become dots; for example, mapping "/a/b" gives timer
        // "dku.api.internal.calltime.a.b".
        Timer timer = DSSMetrics.registry().timer("dku.api.internal.calltime" + mapping.replace('/', '.'));
        Timer.Context timerCtx = timer.time();
        long startTime = System.currentTimeMillis();

        HttpServletRequest request = null;
        // Any failure here, such as no request bound to the thread, is only logged; request stays
        // null and the call still goes ahead.
        try {
            request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            AuditContextBase.setIPInfo(request);
        } catch (Exception e) {
            logger.info("Failed to trace call info: "  + e.getMessage());
        }

        MDC.put("apiCall", mapping);
        AllCallsLoggingContext aclc = null;
        if(!ignoredForLoggingAndAudit.contains(mapping))
            aclc = buildAllCallsLoggingContext(joinpoint, signature);

        // aclc is null exactly when the mapping is ignored, so ignored calls get no start log,
        // done log or audit.
        if(aclc != null)
            aclc.logStart(mapping, null, null, request);

        Throwable thrown = null;

        try {
            return joinpoint.proceed();
        } catch (Throwable ex) {
            thrown = ex;
            // Keeps the throwable for the finally block, then rethrows it unchanged.
            throw ex;
        } finally {
            long endTime = System.currentTimeMillis();
            long executeTime = endTime - startTime;
            // Stopping in finally means calls that fail are timed as well.
            timerCtx.stop();

            if (aclc != null) {
                aclc.logDone(mapping, null, null, executeTime, thrown, request);
                aclc.emitAudit(executeTime);
            }
            // Runs on every call; thrown is null when the call succeeds.
            reportPossibleAuthenticationFailure(thrown, getLambdaHost());
            DKULogger.endCurrentCall();
            // Clearing MDC and the audit context keeps this call's data off later requests served
            // by the same thread.
            MDC.clear();
            AuditContextBase.reset();
        }
    }

    @Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void traceRequestMapping() {
    }
}
