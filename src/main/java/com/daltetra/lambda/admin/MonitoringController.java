/*
 * Admin monitoring endpoints. They expose the global DSS metrics registry as pretty-printed JSON
 * or in Prometheus text format, activity metrics in Graphite raw format, and per-service stats.
 * Two more routes switch the node alive or not alive through AliveService. Every handler calls the
 * admin check before doing anything else.
 */
package com.daltetra.lambda.admin;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;
import com.daltetra.lambda.monitoring.MonitoringService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.AliveService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MonitoringController extends LambdaAPIControllerBase {

    @Autowired
    private ApiNodeAuthVerificationService authService;

    @Autowired
    private AliveService aliveService;

    @Autowired
    private MonitoringService monitoringService;

    @Autowired
    private ActivityMonitoringService activityMonitoringService;

    @AuditedCall({"msgType", "apinode-get-metrics"})
    @RequestMapping("/admin/api/metrics")
    public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // Rates are reported per second and durations in milliseconds; false leaves histogram and
        // timer sample values out of the output.
        ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }

    @AuditedCall({"msgType", "apinode-get-activity-metrics"})
    @RequestMapping("/admin/api/activity-metrics")
    @ResponseBody
    public String getActivityMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        return activityMonitoringService.getActivityMetricsInGraphiteRawFormat();
    }

    @AuditedCall({"msgType", "apinode-get-metrics"})
    @RequestMapping("/admin/api/metrics-prometheus")
    public void dumpMetricsPrometheus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // A fresh registry per request wraps the shared metrics, so nothing accumulates across
        // calls and the default Prometheus registry is untouched.
        CollectorRegistry collector = new CollectorRegistry();
        collector.register(new DropwizardExports(DSSMetrics.registry()));
        OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream());
        // write004 emits the 0.0.4 text exposition format. The flush is needed because
        // OutputStreamWriter buffers and is not closed here.
        TextFormat.write004(writer, collector.metricFamilySamples());
        writer.flush();
    }

    @RequestMapping("/admin/api/services/{serviceId}/stats")
    public void getServiceStats(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);

        writeJSON(resp, monitoringService.getAPIServiceStats(serviceId));
    }

    @RequestMapping("/admin/api/set-not-alive")
    public void setNotAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // Changes the state held by AliveService, which the /isAlive handler also reads; no
        // response body is written.
        aliveService.setNotAlive();
    }

    @RequestMapping("/admin/api/set-alive")
    public void setAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // Reverses setNotAlive through the same AliveService state, again with no body.
        aliveService.setAlive();
    }
}
