/*
 * Serves admin HTTP endpoints that read and save the node's audit-log configuration and save its
 * activity-monitoring settings. Each handler first runs the admin check on the request. It then
 * reads or writes configuration through the shared LambdaContext. Saves also push the new values
 * to the live component that uses them: the audit trail or the activity-monitoring scheduler.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServicesService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ServerSettingsAdminController extends LambdaAPIControllerBase {

	@Autowired
	private ApiNodeAuthVerificationService authService;

	@Autowired
	private ServicesService servicesService;

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private LambdaContext lambdaContext;

	@Autowired
	private ActivityMonitoringService activityMonitoringService;

	static class ProtoService {
		String serviceId;
	}

	@AuditedCall({"msgType", "audit-settings-get"})
	@RequestMapping(value = "/admin/api/audit-settings", method = RequestMethod.GET)
	public void getAuditSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);
		// Returns the audit configuration as LambdaContext holds it, serialized as JSON.
		writeJSON(resp, lambdaContext.getAuditConfig());
	}

	@AuditedCall({"msgType", "audit-settings-save"})
	@RequestMapping(value = "/admin/api/audit-settings", method = RequestMethod.POST)
	public void saveAuditSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);

		// The body is a full AuditLog object; only its settings field is handed to the live audit
		// trail below.
		LambdaServerConfig.AuditLog al = JSON.parse(req.getInputStream(), LambdaServerConfig.AuditLog.class);

		// Persists first, then reconfigures the running audit trail, so if saving throws, the live
		// settings are left as they were.
		lambdaContext.saveAuditConfig(al);
		auditTrailService.reconfigure(al.settings);
	}

	@AuditedCall({"msgType", "activity-monitoring-settings-save"})
	@RequestMapping(value = "/admin/api/activity-monitoring-settings", method = RequestMethod.POST)
	public void saveActivityMonitoringSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		authService.checkAdmin(req);
		ActivityMonitoringSettings settings = JSON.parse(req.getInputStream(), ActivityMonitoringSettings.class);

		// The save reports whether the change touches activity scheduling; when it does not, the
		// existing schedule is left alone.
		boolean activitySchedulingChanges = lambdaContext.saveActivityMonitoringConfig(settings);
		if(activitySchedulingChanges) {
			// The current schedule is cancelled before a new one is requested from the saved
			// settings.
			activityMonitoringService.cancelSchedule();
			activityMonitoringService.scheduleSendActivityIfNeeded(1);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");

}
