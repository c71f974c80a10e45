/*
 * Loads a service generation's bundled dataset resources into tables on the SQL connection named
 * by BUNDLED_CONNECTION, and drops those tables again on unload. A JSON mapping file, read and
 * written through a cached wrapper, records which table holds each service, resource and
 * generation. loadServiceGeneration reads the mapping and skips resources already recorded. It
 * streams each new resource from its directory into a freshly named table, saves the mapping, then
 * indexes the lookup columns used by enrichment joins. unloadServiceGeneration drops each recorded
 * table and removes its entry. The public methods are synchronized so each read-modify-write of
 * the mapping runs alone within one instance, and init must run first because it creates the
 * cache.
 */
package com.daltetra.lambda.dataload;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.OracleConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.misc.LambdaCodes;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.Statement;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class DataLoadManager {

    /**
     * Name of the connection that receives bundled data; load, unload and index creation all look
     * it up with an empty auth context.
     */
    public static final String BUNDLED_CONNECTION = "___dku_bundled";

    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private PasswordEncryptionService cryptoService;

    /**
     * Created by init, so it stays null until the PostConstruct hook has run.
     */
    private CachedJSONFile<LoadedDataMapping> cache;

    @PostConstruct
    public void init() {
        cache = new CachedJSONFile<>(lambdaContext.getFile("loaded-data-mapping.json"), LoadedDataMapping.class);
    }

    /**
     * Loads every not-yet-mapped BUNDLED_TOCONNECTION resource, then saves the mapping before
     * creating indices. An index that cannot be created is logged and skipped rather than failing
     * the load.
     */
    public synchronized void loadServiceGeneration(String serviceId, String generationId, File serviceGenDir, LambdaServiceConfig config) throws Exception {
        // Linked keys and linked list values keep insertion order and allow duplicates. The same
        // lookup column named by two join mappings is stored twice and so gets two index attempts
        // with different suffixes.
        ListMultimap<String, String> indices = MultimapBuilder.linkedHashKeys().linkedListValues().build();

        logger.infoV("Loading data resources for %s-%s", serviceId, generationId);

        LoadedDataMapping mapping = readMapping();
        logger.infoV("Existing mapping: %s", JSON.json(mapping));

        // A missing bundled connection surfaces as a NullPointerException and is turned into null
        // here. The error is raised only if a resource actually needs the connection, so
        // generations without such resources still load.
        DSSConnection conn;
        try {
            // There can be no bundled connection defined on the API node server ...

            conn = connectionsDAO.getConnection(DSSAuthCtx.newNone(), BUNDLED_CONNECTION);
            // Fields are decrypted once here so that loadToSQL and the later index statements
            // receive usable credentials.
            if (conn instanceof ConnectionWithEncryptedFields) {
                ((ConnectionWithEncryptedFields) conn).decryptFields(cryptoService);
            }
        } catch (NullPointerException npe) {
            conn = null;
        }

        // Only BUNDLED_TOCONNECTION resources are loaded, and other types fall through to default.
        // BUNDLED_INTERNAL throws an Error, which aborts the method before the mapping is saved.
        for (DatasetResource dr : config.datasetResources) {
            switch (dr.packagingType) {
                case BUNDLED_INTERNAL:
                    throw new Error("Not implemented yet");
                case BUNDLED_TOCONNECTION:
                    // Check if the resource is not already bundled (it can be if it is used by
                    // several endpoints)
                    LoadedDataMapping.DataGen dg = mapping.getMapped(serviceId, dr.resourceId, generationId);
                    // A resource shared by several endpoints may already be mapped for this
                    // generation, and is then neither reloaded nor re-indexed.
                    if (dg != null) {
                        logger.infoV("Resource %s - %s already loaded for generation %s", serviceId, dr.resourceId, generationId);
                        continue;
                    }

                    if (conn == null) {
                        throw new CodedException(LambdaCodes.ERR_LAMBDA_NO_BUNDLED_CONNECTION,
                                "No connection for bundled data in the dev server, please contact your administrator");
                    }

                    if (conn.isProperSQL()) {
                        File dataDir = new File(serviceGenDir, "datasets/" + dr.resourceId);
                        // Example: service "svc", resource "ds.orders" and generation "v3" give
                        // the table "svc_ds_orders_v3", with dots in the resource id turned into
                        // underscores.
                        String destTable = serviceId + "_" + dr.resourceId.replace('.', '_') + "_" + generationId;
                        if (conn instanceof OracleConnection) {
                            // For Oracle, the name is passed through the dialect's
                            // makeCompliantIdentifier so that it fits what that dialect accepts.
                            destTable = ((OracleConnection) conn).getDialect().makeCompliantIdentifier(destTable, 5, "_");
                        }
                        loadToSQL(DSSAuthCtx.newNone(), dr, dataDir, conn, destTable);

                        // Index columns are gathered for this table. Every prediction endpoint
                        // whose enrichment mapping looks up this resource adds each join key's
                        // lookup column.
                        for (LambdaEndpointConfig epc : config.endpoints) {
                            if (epc instanceof PredictionEndpointConfigBase) {
                                for (PredictionFeaturesLeftJoinMapping ljm : ((PredictionEndpointConfigBase) epc).enrichMapping) {
                                    if (!dr.resourceId.equals(ljm.lookupResource)) {
                                        continue;
                                    }
                                    for (PredictionFeaturesLeftJoinMapping.KeyEltMatching kem : ljm.on) {
                                        indices.put(destTable, kem.resourceLookupCol);
                                    }
                                }
                            }
                        }

                        // The new mapping lives only in memory until saveMapping runs after the
                        // loop. If a later resource throws, tables already loaded in this call are
                        // not recorded.
                        mapping.setMapping(serviceId, dr.resourceId, generationId, destTable);
                    } else {
                        throw new Error("Non-SQL bundled connection is not handled");
                    }
                    break;
                default:
                    break;
            }
        }

        logger.infoV("Updating mapping: %s", JSON.json(mapping));
        saveMapping(mapping);

        // Entries exist only if some table was loaded, which in turn required a non-null
        // proper-SQL connection.
        if (!indices.isEmpty()) {
            assert conn instanceof AbstractSQLConnection;
            logger.infoV("Adding indices for resources of %s-%s", serviceId, generationId);

            AbstractSQLConnection sqlc = (AbstractSQLConnection) conn;

            SQLConnectionProvider.SQLConnectionData connData = sqlc.getConnectionData_NT(DSSAuthCtx.newNone(), null);

            // For these database types no index is created and the method returns, with the
            // mapping already saved.
            switch (connData.getType()) {
                case VERTICA:
                case TERADATA:
                case GREENPLUM:
                    // VERTICA does not have CREATE INDEX but implicit PROJECTION or such.
                    return;
            }

            SQLDialect dialect = connData.getDialect();

            try (SQLConnectionProvider.SQLConnectionWrapper jdbcConn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), null)) {
                try (Statement st = jdbcConn.createStatement()) {
                    // The counter runs across all entries, so names stay distinct. Table T with
                    // two columns gives idx_T_0 and idx_T_1, and a next table U continues with
                    // idx_U_2.
                    int i = 0;
                    for (Map.Entry<String, String> index : indices.entries()) {
                        // Each statement has its own try block, so one failing CREATE INDEX does
                        // not stop the rest.
                        try {
                            String indexName = "idx_" + index.getKey();
                            if (dialect instanceof OracleSQLDialect) {
                                indexName = ((OracleSQLDialect) dialect).makeCompliantIdentifier(indexName, "_" + (i++));
                            } else {
                                indexName += "_" + (i++);
                            }                            

                            AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = connData.getConnection().getParams().namingRule;
                            // The table is qualified with the naming rule's catalog and schema,
                            // the same way unloadSQL builds its DROP TABLE.
                            st.execute("CREATE INDEX " + dialect.quoteIdentifier(indexName) + " ON " + 
                                    dialect.getQuotedTableFullName(namingRule.catalog, namingRule.schemaName, index.getKey())  + 
                                    " (" + dialect.quoteIdentifier(index.getValue()) + ");");
                        } catch (Exception e) {
                            logger.warn("Could not create index for lookup column " + index.getValue() + " on " + index.getKey(), e);
                        }
                    }
                }

                // All index statements are committed together once the statement is closed.
                jdbcConn.commit();
            }
        }
    }

    /**
     * Unlike loading, this requires the bundled connection to exist. If a DROP throws, the entries
     * unmapped earlier in the loop are not saved.
     */
    public synchronized void unloadServiceGeneration(String serviceId, String generationId) throws Exception {
        LoadedDataMapping mapping = readMapping();

        for (LoadedDataMapping.DataGen dg : mapping.getAllForServiceGen(serviceId, generationId)) {
            logger.infoV("Unloading data: %s", JSON.json(dg));
            // These checks run only when assertions are enabled.
            assert dg.genId.equals(generationId);
            assert dg.serviceId.equals(serviceId);

            DSSConnection conn = connectionsDAO.getMandatoryConnection(DSSAuthCtx.newNone(), BUNDLED_CONNECTION);
            if (conn.isProperSQL()) {
                unloadSQL((AbstractSQLConnection) conn, dg.tableLike);

                mapping.unmap(serviceId, dg.resourceId, generationId);
            } else {
                throw new Error("Bundling to non-SQL is not handled");
            }
        }
        saveMapping(mapping);
    }

    /**
     * Returns null when nothing is recorded for the triple, which is how loadServiceGeneration
     * detects resources still to load.
     */
    public synchronized LoadedDataMapping.DataGen getMapped(String serviceId, String resourceId, String generationId) throws IOException {
        LoadedDataMapping mapping = readMapping();
        return mapping.getMapped(serviceId, resourceId, generationId);
    }

    /**
     * Persists the whole mapping through the cache, replacing what the file held.
     */
    private void saveMapping(LoadedDataMapping mapping) throws IOException {
        cache.write(mapping);
    }

    /**
     * Reads through the cache, so repeated calls can avoid reparsing the file.
     */
    private LoadedDataMapping readMapping() throws IOException {
        return cache.get();
    }

    /**
     * The connection data is decrypted here because the unload path does not decrypt the
     * connection itself.
     */
    private void unloadSQL(AbstractSQLConnection conn, String destTable) throws Exception {
        SQLConnectionProvider.SQLConnectionData connData = conn.getConnectionData_NT(DSSAuthCtx.newNone(), null);
        if (connData.getConnection() instanceof ConnectionWithEncryptedFields) {
            ((ConnectionWithEncryptedFields) connData.getConnection()).decryptFields(cryptoService);
        }

        try (SQLConnectionProvider.SQLConnectionWrapper jdbcConn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), null)) {
            try (Statement st = jdbcConn.createStatement()) {
                AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = connData.getConnection().getParams().namingRule;
                st.execute("DROP TABLE " + connData.getDialect().getQuotedTableFullName(namingRule.catalog, namingRule.schemaName, destTable));
            }

            jdbcConn.commit();
        }
    }

    /**
     * Builds a target dataset from the resource's serialized dataset, redirected to conn and
     * destTable. A filesystem source over resourceDataDir with the same schema is then pushed row
     * by row, on one thread, into a streamer in overwrite mode.
     */
    private void loadToSQL(AuthCtx authCtx, DatasetResource resource, File resourceDataDir, DSSConnection conn, String destTable) throws Exception {
        logger.infoV("Starting to load resource %s to connection %s, table %s", resource.resourceId, conn.name, destTable);
        Dataset targetDataset = Dataset.fromSerialized("XXX.target", resource.dssDataset);

        // The dataset creation params are going to be ignored since we're explicitely
        // overwriting the connection and location

        String preset = null;
        // Fills in the connection-specific managed parameters without a preset. The table is then
        // overwritten just below.
        DatasetHandlerFactory.getMeta(conn.getType()).fillManagedDatasetParams(targetDataset, conn, preset);

        // The table must be set after fillManagedDatasetParams, or the generated table name would
        // remain.
        targetDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).table = destTable;
        // The schema may change to suit the connection's constraints. The source dataset reuses
        // the adjusted schema so that columns line up.
        targetDataset.fixupSchemaPerDatasetConstraint(targetDataset.getSchema(), conn);

        // we update the element so that the model has the table set as well
        resource.dssDataset.setParams(targetDataset.getParams());

        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();

        // Writes to a single unpartitioned target, replacing any existing content of the table.
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, targetDataset, new Partition(null), scf, new WarningsContext(),
                                                                            Output.WriteMode.OVERWRITE);
        ProcessorOutput out = streamer.getAsOutput();

        Dataset inputDataset = new Dataset().withType("Filesystem").withFullName("XXX.source");
        FilesystemDatasetConfig fdc = new FilesystemDatasetConfig();
        fdc.path = resourceDataDir.getAbsolutePath();
        inputDataset.setParams(fdc);
        inputDataset.setSchema(targetDataset.getSchema());
        inputDataset.setFormatType(resource.bundledFormatType);
        // The format parameters are always the standard tab-separated Excel-style CSV settings,
        // whatever bundledFormatType says.
        inputDataset.setFormatParams(CSVFormatConfig.getStandardTabExcelFormat());

        UniversalSingleThreadPusher.push(authCtx, inputDataset, null, out, scf, srf);

        logger.info("done, closing");

        // Tells the streamer output that no more rows follow, after the push has returned.
        out.lastRowEmitted();
    }

    /**
     * Shared static logger used by every method above.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.dataloadmanager");

}
