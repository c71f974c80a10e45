/*
 * Turns the endpoint metrics of every active API service into Graphite plaintext lines. When the
 * server config asks for push mode, it also schedules a Quartz job that runs on a fixed minute
 * interval. The constructor starts the default Quartz scheduler at once, and
 * scheduleSendActivityIfNeeded and cancelSchedule both clear it before acting.
 * getActivityMetricsInGraphiteRawFormat keeps the last count and time of each meter in lastCounts,
 * so each call reports rates since the previous call. A call from any caller therefore moves that
 * baseline for every other caller.
 */
package com.daltetra.lambda.monitoring;

import com.codahale.metrics.Meter;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service that fetches the Activity Metrics and makes use of them
 * (e.g. pushes them to a designated place, or just registers them)
 */
public class ActivityMonitoringService {

    @Autowired private ServicesService servicesService;
    @Autowired private StdLambdaContext context;

    /**
     * StdSchedulerFactory returns the JVM's shared default scheduler, so clear() on it removes
     * every job and trigger it holds, not just this service's.
     */
    private final Scheduler metricsScheduler;
    public ActivityMonitoringService() throws SchedulerException {
        metricsScheduler = StdSchedulerFactory.getDefaultScheduler();
        logger.info("Initialization of Activity metrics scheduler");
        metricsScheduler.start();
    }

    /**
     * Registers a job that sends the activity metrics to the configured endpoint
     */
    public void scheduleSendActivityIfNeeded(int frequencyInMinutes) throws IOException {

        ActivityMonitoringSettings config = context.getConfig().activityMonitoringSettings;
        // Any other settings type, including null, means no job is added, and a job scheduled
        // earlier is left as it is.
        if (!(config instanceof ActivityMonitoringSettings.Push)) {
            logger.infoV("NOT scheduling sending api activity metrics, they will be pulled by the deployer or are disabled.");
            return;
        }

        logger.infoV("Scheduling sending api activity metrics with %s minutes frequency", frequencyInMinutes);
        JobDetail job = JobBuilder.newJob(SendActivityTask.class)
                .withIdentity("dku.SendActivity-job")
                .build();

        // When a firing time was missed, Quartz fires once right away and then resumes the cron
        // timetable.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("dku.SendActivity-trigger")
                .withSchedule(
                        CronScheduleBuilder.cronSchedule(
                                // on every XX:0,XX:15,... frequencyInMinutes
                                String.format("0 */%s * * * ?", frequencyInMinutes)
                        ).withMisfireHandlingInstructionFireAndProceed()
                )
                .build();

        try {
            // Clearing first lets a second call replace the job; scheduling the same job and
            // trigger identities again without clearing would fail with a SchedulerException.
            metricsScheduler.clear();
            metricsScheduler.scheduleJob(job, trigger);
            logger.info("Scheduled task successfully added : " + job.getKey().toString());
        } catch (SchedulerException e) {
            logger.error("Error scheduling the sending of activity metrics. No metrics will be sent automatically.", e);
        }
    }

    /**
     * Meter count and wall-clock time in milliseconds at the previous read of one metric; both
     * start at zero.
     */
    private class LastCount {
        long timestamp;
        long count;
    }
    /**
     * Keyed by deploymentId.endpointId.metricName, for example dep1.predict.requests; an entry is
     * added the first time a metric is read and never removed.
     */
    private Map<String, LastCount> lastCounts = new HashMap<>();

    /**
     * @return the activity metrics in a format that is compatible with Graphite raw protocol,
     *  each consists of:
     *
     *  path value timestamp
     *
     *  merged by '\n'
     */
    public String getActivityMetricsInGraphiteRawFormat() {

        List<String> metrics = new ArrayList<>();
        List<String> serviceIds = servicesService.listActiveServiceIds();
        logger.info("Start getting activity metrics for services: [" + String.join(" ,", serviceIds) + "]");

        // Handle each service
        for(String serviceId : serviceIds) {
            ServiceManager sm = servicesService.getServiceManager(serviceId);

            // Get deploymentId from audit metadata
            GenerationsMapping mapping = sm.getCurrentGenerationsMapping();
            // A service is skipped if it has no generation mapping, or if its audit metadata has
            // no apiDeployerDeployment with a deploymentId, because the deployment id is the first
            // part of every metric path.
            if(mapping == null) {
                logger.error("Can't find generation mappings for service service: " + serviceId + ". Won't send activity metrics for it.");
                continue;
            }

            JsonObject auditMetadata = mapping.auditMetadata;
            if(auditMetadata == null || !auditMetadata.has("apiDeployerDeployment")) {
                logger.error("Can't read auditMetadata for service " + serviceId + ", and so can't get its deployment id. Won't send activity metrics for it.");
                continue;
            }

           JsonObject apiDeployerDeployment = auditMetadata.getAsJsonObject("apiDeployerDeployment");
           if(!apiDeployerDeployment.has("deploymentId")) {
               logger.error("Can't determine deployment id for service " + serviceId + " from it's audit metadata. Won't send activity metrics for it.");
               continue;
           }

           String deploymentId = apiDeployerDeployment.getAsJsonPrimitive("deploymentId").getAsString();

            // Get endpoints
            Set<String> endpointIds;
            try {
                // Union of endpoint ids across all mounted generations, deduplicated by the set;
                // if reading any generation's config throws, the whole service is skipped.
                endpointIds = servicesService
                        .getGenerations(serviceId).stream().filter(g -> g.mounted)
                        .flatMap(g -> sm.getConfig(g.generationId).endpoints.stream())
                        .map(e -> e.id)
                        .collect(Collectors.toSet());
            } catch (IOException | IllegalArgumentException e) {
                logger.error("Can't determine endpoints for service " + serviceId, e);
                continue;
            }

            // Handle each endpoint
            for(String endpointId: endpointIds) {

                String metricId = deploymentId + "." + endpointId;

                long now = System.currentTimeMillis();
                Map<String, Double> rateByMetricName = new HashMap<>();
                List<String> metricNames = Arrays.asList("requests", "successRequests");
                for (String metricName : metricNames) {
                    String fullMetricId = metricId + "." + metricName;
                    Meter meter = APINodeMetrics.endpointMeter(serviceId, endpointId, metricName);

                    // On the first read of a metric, the stored count and time are zero, so the
                    // first rate is the total count divided by the time since the epoch.
                    LastCount lastCount = lastCounts.computeIfAbsent(fullMetricId, k -> new LastCount()); // should only be the first time

                    long currentCount = meter.getCount();

                    // Events per second since the previous read: a count rising from 100 to 160
                    // over 60000 ms gives 60 / 60000 * 1000 = 1.0.
                    double currentRate = (double) (currentCount - lastCount.count) / (now - lastCount.timestamp) * 1000.0;

                    // Saved for the next call, so the following rate covers only the interval
                    // after this one.
                    lastCount.timestamp = now;
                    lastCount.count = currentCount;

                    rateByMetricName.put(metricName, currentRate);
                }

                double allRequestsRate = rateByMetricName.get("requests");
                // Every request that did not succeed counts as an error: 1.0 requests/s with 0.8
                // successful gives 0.2.
                double errorRequestsRate = allRequestsRate - rateByMetricName.get("successRequests");
                // Dividing nanoseconds by 1,000,000 gives milliseconds, for example 2,500,000 ns
                // becomes 2.5 ms.
                double avgProcessingTimeInMs = APINodeMetrics.endpointTimer(serviceId, endpointId, "totalProcessing").getSnapshot().getMean() / 1_000_000D; // in nanos
                double p95ProcessingTimeInMs = APINodeMetrics.endpointTimer(serviceId, endpointId, "totalProcessing").getSnapshot().get95thPercentile() / 1_000_000D; // in nanos

                // Graphite timestamps are in whole seconds, so the integer division drops the
                // milliseconds; 12,345 ms becomes 12.
                long time = now / 1_000;

                // Each line reads path, value, then timestamp, for example dep1.predict.<field>
                // 1.0 12, where the field name comes from ActivityMetric.Type.
                metrics.add(metricId + "." + ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S.rrdFieldName + " " + allRequestsRate + " " + time);
                metrics.add(metricId + "." + ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S.rrdFieldName + " " + errorRequestsRate + " " + time);
                // Timing lines are emitted only when the request rate is non-zero, so an idle
                // endpoint reports just the two rate lines.
                if (allRequestsRate != 0) {
                    metrics.add(metricId + "." + ActivityMetric.Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST.rrdFieldName + " " + avgProcessingTimeInMs + " " + time);
                    metrics.add(metricId + "." + ActivityMetric.Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.rrdFieldName + " " + p95ProcessingTimeInMs + " " + time);
                }
            }

            logger.infoV("Sent activity metrics for service: %s, deployment: %s and endpoints: [%s]", serviceId, deploymentId, String.join(", ", endpointIds));
        }

        logger.info("Finished getting activity metrics, got " + metrics.size() + " metrics");
        // Returns an empty string when no service yields metrics, and there is no trailing
        // newline.
        return String.join("\n", metrics);
    }

    /**
     * Clears the jobs and triggers but leaves the scheduler running, so
     * scheduleSendActivityIfNeeded can add a job again later.
     */
    public void cancelSchedule() {
        try {
            metricsScheduler.clear();
        } catch (SchedulerException e) {
            logger.error("Could not cancel the scheduling sending of activity metrics.", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.monitoring");

}
