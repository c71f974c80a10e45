/*
 * Records compute resource usage as audit trail events. Start, update and completion each emit a
 * "compute-resource-usage" event whose msgType names the phase and which carries the usage
 * converted to a JSON object. Kubernetes cluster status reports are accepted but produce no event.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LambdaComputeResourceUsageReportingService implements ComputeResourceUsageReportingService {
    @Autowired
    AuditTrailService auditTrailService;

    @Override
    public void reportStart(ComputeResourceUsage resourceUsage) {
        // The three report methods differ only in msgType (start, update or complete), which is
        // the one field consumers can use to tell the phases apart.
        auditTrailService.emit(new AuditObj("compute-resource-usage").with("msgType", "compute-resource-usage-start").with("computeResourceUsage", JSON.toJsonObject(resourceUsage)));
    }

    @Override
    public void reportUpdate(ComputeResourceUsage resourceUsage) {
        auditTrailService.emit(new AuditObj("compute-resource-usage").with("msgType", "compute-resource-usage-update").with("computeResourceUsage", JSON.toJsonObject(resourceUsage)));
    }

    @Override
    public void reportComplete(ComputeResourceUsage resourceUsage) {
        auditTrailService.emit(new AuditObj("compute-resource-usage").with("msgType", "compute-resource-usage-complete").with("computeResourceUsage", JSON.toJsonObject(resourceUsage)));
    }

    @Override
    public void reportK8SClusterStatus(KubernetesClusterUsageStatus status) {

    }
}
