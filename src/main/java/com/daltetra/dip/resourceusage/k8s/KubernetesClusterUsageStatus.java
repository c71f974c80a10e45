package com.daltetra.dip.resourceusage.k8s;

/** The resource use of a Kubernetes cluster at one time. */
public class KubernetesClusterUsageStatus {
    public String clusterId;
    public long timestamp;
}
