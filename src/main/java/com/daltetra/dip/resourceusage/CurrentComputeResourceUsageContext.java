package com.daltetra.dip.resourceusage;

/** The compute resource usage context of the work running on the current thread, if any. */
public class CurrentComputeResourceUsageContext {
    private static final ThreadLocal<ComputeResourceUsageContext> current = new ThreadLocal<>();

    /** The current context, or null. */
    public static ComputeResourceUsageContext get() {
        return current.get();
    }

    /** Makes ctx the current context of this thread (null clears it). */
    public static void set(ComputeResourceUsageContext ctx) {
        if (ctx == null) {
            current.remove();
        } else {
            current.set(ctx);
        }
    }
}
