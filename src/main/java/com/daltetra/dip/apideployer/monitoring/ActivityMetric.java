package com.daltetra.dip.apideployer.monitoring;

/** The activity metrics that an API node reports to the deployer for each deployment and endpoint. */
public class ActivityMetric {
    /** rrdFieldName is the last segment of the metric's path (a valid RRD data source name). */
    public enum Type {
        /**
         * RRD data source names are 1 to 19 letters, digits or underscores. A new rrdFieldName
         * must fit.
         */
        ALL_REQUESTS_IN_COUNT_PER_S("requests_per_s"),
        ERROR_REQUESTS_IN_COUNT_PER_S("errors_per_s"),
        AVG_PROCESSING_TIME_IN_MS_PER_REQUEST("avg_time_ms"),
        P95_PROCESSING_TIME_IN_MS_PER_REQUEST("p95_time_ms");

        public final String rrdFieldName;

        Type(String rrdFieldName) {
            this.rrdFieldName = rrdFieldName;
        }
    }
}
