package com.daltetra.lambda.model.serverconfig;

/**
 * Node-side settings of one endpoint ({@code config/services/<serviceId>/<endpointId>.json}, or the
 * server's endpointDefaults).
 */
public class EndpointServerSideConfig {
    /** Pool of JDBC connections of a SQL query endpoint. */
    public static class SQLSettings {
        /**
         * Idle connections older than this are closed by a pass every evictionIntervalMS; e.g.
         * 600000 ms is 10 minutes, checked each minute.
         */
        public long connectionsEvictionTimeMS = 600000;
        public long evictionIntervalMS = 60000;
        public int maxPooledConnections = 8;
    }

    public EndpointPoolConfig pool = new EndpointPoolConfig();
    public SQLSettings sql = new SQLSettings();
}
