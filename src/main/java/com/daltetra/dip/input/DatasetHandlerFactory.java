package com.daltetra.dip.input;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.utils.ErrorContext;

import java.util.HashMap;
import java.util.Map;

/** The dataset types this node reads or writes. A SQL dataset has the type of its connection. */
public class DatasetHandlerFactory {
    public static class DatasetMeta {
        private final String type;
        private final Class<?> paramsClass;

        DatasetMeta(String type, Class<?> paramsClass) {
            this.type = type;
            this.paramsClass = paramsClass;
        }

        /**
         * Makes the dataset a table of the connection: its params name the connection and the
         * catalog and schema of the connection's naming rule, and the table is named after the
         * dataset. Creation presets do not exist on the API node, so preset is not used.
         */
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection connection, String preset) {
            if (paramsClass != AbstractSQLDatasetHandler.AbstractSQLConfig.class || !(connection instanceof AbstractSQLConnection)) {
                throw ErrorContext.iaef("Cannot store a dataset of type %s on connection %s", type, connection.name);
            }
            AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = ((AbstractSQLConnection) connection).getParams().namingRule;
            AbstractSQLDatasetHandler.AbstractSQLConfig config = new AbstractSQLDatasetHandler.AbstractSQLConfig();
            config.connection = connection.name;
            config.catalog = namingRule.catalog;
            config.schema = namingRule.schemaName;
            String fullName = dataset.getFullName();
            config.table = fullName == null ? null : fullName.substring(fullName.lastIndexOf('.') + 1);
            dataset.withType(type).setParams(config);
        }
    }

    private static final Map<String, DatasetMeta> METAS = new HashMap<>();

    static {
        register("Filesystem", FilesystemDatasetConfig.class);
        register("PostgreSQL", AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        register("MySQL", AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        register("Oracle", AbstractSQLDatasetHandler.AbstractSQLConfig.class);
    }

    private static void register(String type, Class<?> paramsClass) {
        METAS.put(type, new DatasetMeta(type, paramsClass));
    }

    public static DatasetMeta getMeta(String type) {
        DatasetMeta meta = METAS.get(type);
        if (meta == null) {
            throw ErrorContext.iaef("Unsupported dataset type: %s", type);
        }
        return meta;
    }

    /** The class of the params of a dataset type, null for a type this node does not know. */
    public static Class<?> getParamsClass(String type) {
        DatasetMeta meta = METAS.get(type);
        return meta == null ? null : meta.paramsClass;
    }
}
