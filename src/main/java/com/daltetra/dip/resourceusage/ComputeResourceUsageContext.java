package com.daltetra.dip.resourceusage;

/** What compute resources are used for, attached to their usage reports; the API node has none. */
public class ComputeResourceUsageContext {
}
