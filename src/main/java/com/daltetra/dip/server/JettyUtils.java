package com.daltetra.dip.server;

import org.eclipse.jetty.server.HttpConfiguration;

public class JettyUtils {
    /** The HTTP settings of the node's servers: no server version header, large headers allowed. */
    public static HttpConfiguration createHttpConfiguration() {
        HttpConfiguration config = new HttpConfiguration();
        config.setSendServerVersion(false);
        // 65536 bytes = 64 KiB of request headers; Jetty refuses larger ones before any handler
        // runs.
        config.setRequestHeaderSize(65536);
        return config;
    }
}
