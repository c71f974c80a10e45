package com.daltetra.dip.resourceusage;

/** What compute resources are used for (the kind of work and its id), attached to their usage reports. */
public class ComputeResourceUsageContext {
    public String type;
    public String id;
}
