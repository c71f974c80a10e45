package com.daltetra.common.audit;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** What the audit trail records of the call running on this thread: its path, caller and custom fields. */
public class AuditContextBase {
    private static class Ctx {
        String callPath;
        String clientIP;
        final Map<String, String> custom = new LinkedHashMap<>();
    }

    /**
     * One Ctx per thread, made on first use. A pooled thread keeps the last call's values until
     * reset() runs, so reset at the end of each call.
     */
    private static final ThreadLocal<Ctx> current = ThreadLocal.withInitial(Ctx::new);

    public static void setCallPath(String callPath) {
        current.get().callPath = callPath;
    }

    /** The caller's address: the first hop of X-Forwarded-For when a proxy set it, else the peer. */
    public static void setIPInfo(HttpServletRequest req) {
        String forwarded = req.getHeader("X-Forwarded-For");
        current.get().clientIP = forwarded != null ? forwarded.split(",")[0].trim() : req.getRemoteAddr();
    }

    public static void addCustom(String key, String value) {
        current.get().custom.put(key, value);
    }

    public static void reset() {
        // remove() drops the whole Ctx, so the next get() on this thread starts from a fresh one
        // with no custom fields.
        current.remove();
    }

    /** The context as a JSON object, for an audit event. */
    public static JsonObject toJson() {
        Ctx ctx = current.get();
        JsonObject ret = new JsonObject();
        if (ctx.callPath != null) {
            ret.addProperty("callPath", ctx.callPath);
        }
        if (ctx.clientIP != null) {
            ret.addProperty("clientIP", ctx.clientIP);
        }
        // Custom fields are added last, in insertion order. A custom key named "callPath" or
        // "clientIP" replaces that field.
        ctx.custom.forEach(ret::addProperty);
        return ret;
    }
}
