package com.daltetra.dip.resourceusage.k8s;

/** The resource use of a Kubernetes cluster at one time; the API node reports none. */
public class KubernetesClusterUsageStatus {
}
