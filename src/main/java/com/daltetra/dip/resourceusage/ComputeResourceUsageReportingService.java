/*
 * Receives compute usage reports: start, update and complete for a ComputeResourceUsage, and the
 * status of a Kubernetes cluster apart from those.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;

/** Where the usage of compute resources is reported. */
public interface ComputeResourceUsageReportingService {
    void reportStart(ComputeResourceUsage resourceUsage);

    void reportUpdate(ComputeResourceUsage resourceUsage);

    void reportComplete(ComputeResourceUsage resourceUsage);

    void reportK8SClusterStatus(KubernetesClusterUsageStatus status);
}
