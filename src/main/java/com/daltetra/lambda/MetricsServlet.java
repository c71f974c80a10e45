/*
 * Serves the shared DSSMetrics registry over HTTP by request path. /ping returns an empty JSON
 * object, /metrics-json returns the registry as pretty-printed JSON, and /metrics-prometheus
 * returns it in Prometheus text exposition format. Any other path, and any failure while writing,
 * becomes a 500 response with a JSON error body from sendError.
 */
package com.daltetra.lambda;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonObject;

public class MetricsServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;


    protected void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(JSON.json(o));
    }

    /**
     * Flushes the standard streams, then resets the response so that headers or body already
     * buffered for the failed command are discarded before the error is written. A code is added
     * to the JSON error only when the exception is coded and its code is non-null.
     */
    protected void sendError(HttpServletResponse resp, Throwable error) throws IOException {
        logger.error("Call failed", error);
        System.err.flush();
        System.out.flush();
        resp.reset();
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType("application/json");

        APIError reflectedError = new APIError(error, true);
        if (error instanceof ICodedException) {
            ICodedException ie = (ICodedException) error;
            if (ie.getCode() != null) {
                reflectedError.withCode(ie.getCode());
            }
        }

        resp.getWriter()
                .write(JSON.json(reflectedError));
    }

    /**
     * Overriding service handles every HTTP method the same way, so only the path decides the
     * response. A request with no path info gives a null path, and switching on a null String
     * throws NullPointerException, which the catch turns into a 500 reply.
     */
    @Override
    protected final void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String path = req.getPathInfo();
        long startTime = System.currentTimeMillis();

        // Pings are excluded from debug logging at both the start and the end of handling, so
        // frequent health checks add no log lines.
        if (!"/ping".equals(path)) {
            logger.debug("Received command : " + path);
        }

        try {
            switch (path) {
            case "/ping":
                writeJSON(resp, new JsonObject());
                break;
            case "/metrics-json":
                // A garbage collection is requested before the JSON dump, so the JVM memory
                // figures in the registry are read after it when the JVM honours the request.
                System.gc();
                // MetricsModule is set up with rates per second, durations in milliseconds and
                // histogram samples omitted.
                ObjectMapper om = new ObjectMapper()
                        .registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
                om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
                break;
            case "/metrics-prometheus":
            	// A new CollectorRegistry is built for each request, so the Dropwizard exports are
            	// registered exactly once per registry and nothing builds up across calls.
            	CollectorRegistry collector = new CollectorRegistry();
            	collector.register(new DropwizardExports(DSSMetrics.registry()));
            	OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream());
            	TextFormat.write004(writer, collector.metricFamilySamples());
            	// The OutputStreamWriter buffers its output, so it must be flushed for the text to
            	// reach the response.
            	writer.flush();
            	break;
            default:
                throw new Exception("Unknown command " + path);
            }
        } catch (Throwable e) {
            sendError(resp, e);
        } finally {
            long endTime = System.currentTimeMillis();
            if (!"/ping".equals(path)) {
                logger.debug("Command " + path + " processed in " + (endTime - startTime) + "ms");
            }
        }
    }
    private static DKULogger logger = DKULogger.getLogger("dku.metrics");
}
