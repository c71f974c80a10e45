package com.daltetra.dip.input;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;

import java.util.Set;

/** The dataset types this node writes: SQL datasets, whose type is the type of their connection. */
public class DatasetHandlerFactory {
    public static class DatasetMeta {
        private final String type;

        DatasetMeta(String type) {
            this.type = type;
        }

        /**
         * Makes the dataset a table of the connection: its params name the connection and the
         * catalog and schema of the connection's naming rule, and the table is named after the
         * dataset. Creation presets do not exist on the API node, so preset is not used.
         */
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection connection, String preset) {
            // The cast throws ClassCastException for a connection that is not SQL.
            AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = ((AbstractSQLConnection) connection).getParams().namingRule;
            AbstractSQLDatasetHandler.AbstractSQLConfig config = new AbstractSQLDatasetHandler.AbstractSQLConfig();
            config.connection = connection.name;
            config.catalog = namingRule.catalog;
            config.schema = namingRule.schemaName;
            String fullName = dataset.getFullName();
            // The part after the last dot, e.g. PROJ.orders gives orders; a name without a dot is
            // used whole.
            config.table = fullName.substring(fullName.lastIndexOf('.') + 1);
            // getMeta accepts any type; only getParamsClass checks it against SQL_TYPES.
            dataset.withType(type).setParams(config);
        }
    }

    /**
     * Matched case-sensitively, so "postgresql" is not known.
     */
    private static final Set<String> SQL_TYPES = Set.of("PostgreSQL", "MySQL", "Oracle");

    /** The handler of a SQL dataset type, the type of a SQL connection. */
    public static DatasetMeta getMeta(String type) {
        return new DatasetMeta(type);
    }

    /** The class of the params of a dataset type, null for a type this node does not know. */
    public static Class<?> getParamsClass(String type) {
        // Every SQL type shares the same params class.
        return SQL_TYPES.contains(type) ? AbstractSQLDatasetHandler.AbstractSQLConfig.class : null;
    }
}
