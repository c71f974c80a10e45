/*
 * Pushes activity metrics in Graphite raw text to a remote server, but only when the node's
 * activity monitoring is set to explicit push. The scheduler entry point calls
 * sendActivityToDeployer. That method reads the current config, opens an API-key client with the
 * decrypted key, and posts the metrics as one form field. Failures surface to the scheduler as a
 * JobExecutionException wrapping an IOException.
 */
package com.daltetra.lambda.monitoring;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.maintainance.InterruptAndPrintStackTraceAfterTimeoutTask;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import java.io.IOException;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

public class SendActivityTask extends InterruptAndPrintStackTraceAfterTimeoutTask {
    @Autowired
    private ActivityMonitoringService activityMonitoringService;

    @Autowired
    private StdLambdaContext context;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    public SendActivityTask() {
        // The constructor injects the fields itself, so an instance created with plain new still
        // gets its @Autowired services.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void executeWithTimeout(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            sendActivityToDeployer();
        } catch (IOException e) {
            throw new JobExecutionException(e);
        }
    }

    public void sendActivityToDeployer() throws IOException {
        // Any other settings type, and null (instanceof is false for null), returns without
        // sending anything.
        if (!(context.getConfig().activityMonitoringSettings instanceof ActivityMonitoringSettings.PushExplicit)) {
            return;
        }
        ActivityMonitoringSettings.PushExplicit config = (ActivityMonitoringSettings.PushExplicit) context.getConfig().activityMonitoringSettings;

        String graphitePayload = activityMonitoringService.getActivityMetricsInGraphiteRawFormat();

        logger.info("Sending activity metrics to deployer listening at " + config.activityServerAPIURL);

        // Try-with-resources closes the client after the post, even when the post throws.
        try (APIKeyAuthAPIClient httpClient = new APIKeyAuthAPIClient(config.activityServerAPIURL,
                passwordEncryptionService.decryptIfEncrypted(config.apiKey),
                config.trustAllSSLCertificates);) {

            // The post goes to the configured URL itself (empty path) with a single field named
            // graphitePayload, and the server's reply is logged verbatim.
            String resp = httpClient.postFormToStringV("", "graphitePayload", graphitePayload);
            logger.info(resp);

        } catch (Exception e) {
            // This catch also covers failures while building the client, such as decrypting the
            // key, so every failure reaches the caller as an IOException.
            throw new IOException("Failed to send activity metrics", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.monitoring");
}
