package com.daltetra.dip.server.services;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Pair;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;

/** Settings of the metrics reporting to a Graphite (Carbon plaintext) server. */
public class GraphiteReportingService {
    private static final int DEFAULT_CARBON_PORT = 2003;

    /**
     * The metrics path prefix: the configured one without surrounding dots, or, when none is
     * configured, "dss." and the local host name with its dots turned into underscores.
     */
    public static String getPrefix(String configuredPrefix) {
        // Example: " .my.prefix. " gives "my.prefix"; null, blank or only dots gives "".
        String prefix = StringUtils.strip(StringUtils.trimToEmpty(configuredPrefix), ".");
        if (!prefix.isEmpty()) {
            return prefix;
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        // Example: host a.b.c gives dss.a_b_c; Graphite reads dots as path levels.
        return "dss." + host.replace('.', '_');
    }

    /** Host and port of "host", "host:port" or "scheme://host:port" (port 2003 when not given). */
    public static Pair<String, Integer> getUrl(String url) {
        if (StringUtils.isBlank(url)) {
            throw ErrorContext.iae("No Graphite server URL");
        }
        String s = url.trim();
        URI uri;
        try {
            uri = new URI(s.contains("://") ? s : "tcp://" + s);
        } catch (URISyntaxException e) {
            throw ErrorContext.iae("Invalid Graphite server URL: " + url, e);
        }
        if (uri.getHost() == null) {
            throw ErrorContext.iaef("Invalid Graphite server URL: %s", url);
        }
        return new Pair<>(uri.getHost(), uri.getPort() < 0 ? DEFAULT_CARBON_PORT : uri.getPort());
    }
}
