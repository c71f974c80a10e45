package com.daltetra.dip.datasets.sql;

import org.apache.commons.lang.StringUtils;

/** SQL datasets: a table of a SQL connection. */
public abstract class AbstractSQLDatasetHandler {
    /** Params of a SQL dataset (its type is the type of its connection). */
    public static class AbstractSQLConfig {
        /** Name of the connection holding the table. */
        public String connection;
        /**
         * Filled from the connection's naming rule by fillManagedDatasetParams.
         */
        public String catalog;
        public String schema;
        public String table;
        /** Time zone in which the database holds timestamps that have none; UTC when not set. */
        public String assumedDBTzForUnknownTz;

        public String getAssumedDBTzForUnknownTz() {
            // Null, empty and whitespace-only values all give "UTC".
            return StringUtils.isBlank(assumedDBTzForUnknownTz) ? "UTC" : assumedDBTzForUnknownTz;
        }
    }
}
