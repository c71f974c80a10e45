package com.daltetra.dip.resourceusage;

/** The compute resource usage context of the work running on the current thread. */
public class CurrentComputeResourceUsageContext {
    /** The current context: none on the API node, whose work does not run under a usage context. */
    public static ComputeResourceUsageContext get() {
        return null;
    }
}
