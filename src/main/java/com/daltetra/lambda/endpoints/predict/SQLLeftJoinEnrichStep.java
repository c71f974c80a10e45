/*
 * Enriches each row of a prediction request by looking up columns in a SQL table and writing them
 * into the request's in-memory table before prediction. init resolves the target table and
 * connection data, either from a bundled copy mapped for the current service generation or from
 * the dataset's own SQL settings. It must run before process. process reuses one cached
 * connection, checked with a trivial select. For each row it builds a keyed select, copies the
 * mapped columns from the first match, and applies the configured not-found, multi-match and
 * missing-key behaviours, which may mark the row ignored, log, or throw.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.dataload.LoadedDataMapping;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLLeftJoinEnrichStep {
    @Autowired
    private DataLoadManager loadManager;
    @Autowired
    private PasswordEncryptionService cryptoService;

    /**
     * Lookup keys, column mapping and the three fallback behaviours applied to each row.
     */
    private PredictionFeaturesLeftJoinMapping mapping;
    private DatasetResource resource;

    private SQLConnectionProvider.SQLConnectionData connData;
    /**
     * Name of the table queried; tableDesc wraps it with the catalog and schema used to build
     * queries.
     */
    private String remappedTable;
    /**
     * Cached across process calls; null until first use and after destroy.
     */
    private SQLConnectionProvider.SQLConnectionWrapper currentConn;
    private SQLUtils.SQLTable tableDesc;
    
    private SQLConnectionProvider.SQLConnectionWrapper acquireConnection() throws SQLException, DKUSecurityException, InterruptedException {
        // A cached connection is probed with a select of the constant 1, rendered in the
        // connection's dialect. Success returns it unchanged, and any failure falls through to
        // opening a new one.
        if (currentConn != null) {
            logger.info("Verifying connection");
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.select(ef.cst(1));
            String select1 = qb.toSQL(connData.getDialect());
            try (Statement st = currentConn.createStatement()) {
                st.execute(select1);
                logger.info("Connection OK");
                return currentConn;
            } catch (Exception e) {
                logger.warn("Connection is not alive anymore, dropping it", e);
                // Closes it quietly and clears it.
                destroy();
            }
        }
        currentConn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), null);
        // With auto-commit on, each lookup select runs in its own transaction.
        SQLUtils.unsafeSetAutoCommit(currentConn, true);
        return currentConn;
    }

    public SQLLeftJoinEnrichStep(PredictionFeaturesLeftJoinMapping mapping, DatasetResource resource) {
        this.mapping = mapping;
        this.resource = resource;
    }

    public void init(ServiceGenContext ctx) throws Exception {
        // Injection happens here rather than in the constructor, so loadManager and cryptoService
        // are null until init runs.
        SpringUtils.getInstance().autowire(this);

        if (resource.packagingType == DatasetResource.PackagingType.BUNDLED_TOCONNECTION) {
            // The mapped table is looked up by service id, resource id and generation id.
            LoadedDataMapping.DataGen dg = loadManager.getMapped(ctx.getServiceId(), resource.resourceId, ctx.getGenerationId());
            this.remappedTable = dg.tableLike;
            logger.info("Using remapped table " + remappedTable);

            this.connData = SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(), null, "___dku_bundled");
            
            AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = connData.getConnection().getParams().namingRule;
            // Catalog and schema come from the bundled connection's naming rule, not from the
            // original dataset.
            this.tableDesc = new SQLUtils.SQLTable(namingRule.catalog, namingRule.schemaName, this.remappedTable, true);
        } else {
            // The cast requires the dataset to have SQL params; any other params type raises
            // ClassCastException.
            AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) resource.dssDataset.getParams();
            this.remappedTable = config.table;
            this.connData = SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(), resource.dssDataset);
            tableDesc = new SQLUtils.SQLTable(config.catalog, config.schema, this.remappedTable, true);
        }

        // Encrypted fields are decrypted here, before any connection is opened from connData.
        if (connData.getConnection() instanceof ConnectionWithEncryptedFields) {
            ((ConnectionWithEncryptedFields) connData.getConnection()).decryptFields(cryptoService);
        }        
    }

    public void destroy() {
        if (currentConn != null) {
            try {
                // Close errors are dropped, and the field is cleared either way, so the next
                // acquireConnection opens a fresh connection.
                currentConn.close();
            } catch (SQLException es) {
            } finally {
                currentConn = null;
            }
        }        
    }


    /**
     * Thrown by generateOneQuery when a row has no value for a lookup key; enrichOneRow maps it to
     * missingLookupKeyBehavior.
     */
    static class MissingLookupKeyException extends Exception {
        private static final long serialVersionUID = 1L;
    } 

    private String generateOneQuery(MemTable mt, int rowIdx, MemRow row) throws MissingLookupKeyException {
        QueryAst.TableLike tl = SelectQueryBuilder.table(this.tableDesc, this.tableDesc.getTable());

        SelectQueryBuilder select = new SelectQueryBuilder();
        select.from(tl);
        // A limit of 2 is enough to tell one match from several: for example, three matching rows
        // still return two, and the second one triggers multimatchBehavior.
        select.limit(2);

        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
        for (PredictionFeaturesLeftJoinMapping.KeyEltMatching keyElt : mapping.on) {
            ExpressionBuilder colCond = ef.col(keyElt.resourceLookupCol);
            colCond = applyTimezoneConversion(keyElt.resourceLookupCol, resource.dssDataset, colCond);
            // An empty input key defaults to the table column name and is written back into the
            // shared mapping, so later rows reuse it.
            if (StringUtils.isEmpty(keyElt.inputLookupKey)) {
                keyElt.inputLookupKey = keyElt.resourceLookupCol;
            }
            // A null cell for this key aborts query building for the row.
            String value = row.get(mt.column(keyElt.inputLookupKey));

            logger.info("Lookup " + keyElt.inputLookupKey + " -> " + value);
            if (value == null) {
                throw new MissingLookupKeyException();
            }

            // Adds one equality condition per key column, compared against the row's value as a
            // string.
            select.where(colCond.eq(value));
        }
        // Selected columns are aliased to their table names so the result set can be read back by
        // those names.
        for (String tableCol : mapping.columnsMapping.keySet()) {
            ExpressionBuilder col = ef.col(tableCol);
            col = applyTimezoneConversion(tableCol, resource.dssDataset, col);

            select.select(col, tableCol);            
        }

        return select.toSQL(connData.getDialect());
    }

    /**
     * Called for key columns and selected columns alike, so key comparisons also run on the
     * converted expression.
     */
    private ExpressionBuilder applyTimezoneConversion(String columnName, SerializedDataset source, ExpressionBuilder col) {
        // Apply timezone conversion for columns coming from an SQL dataset
        Schema schema = source.getSchema();
        if (schema == null) {
            // Any lookup on a dataset with no schema fails here, even for columns that need no
            // conversion.
            throw ErrorContext.iaef("Dataset '%s' has no schema", source.name);
        }
        SchemaColumn sc = schema.getColumn(columnName);
        // Conversion applies only to DATE columns read from timestamps without a timezone, on
        // non-managed datasets with SQL params. The column is then converted from the dataset's
        // assumed database timezone.
        if (sc != null && (sc.getType() == Type.DATE) && sc.timestampNoTzAsDate &&
            !source.managed &&
            source.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
            String assumedDBTzForUnknownTz = source.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getAssumedDBTzForUnknownTz();
            col = col.convertFromTz(assumedDBTzForUnknownTz);
        }
        return col;
    }

    private void enrichOneRow(PipelineMessage message, SQLConnectionProvider.SQLConnectionWrapper conn, int rowIdx, MemRow row) throws SQLException, MissingLookupKeyException, NotFoundException {
        try {
            String sqlQuery = generateOneQuery(message.table, rowIdx, row);
            if (logger.isTraceEnabled())
                logger.trace("Enrich with query: " + sqlQuery);
    
            try (Statement st = conn.createStatement()) {
                boolean ret = st.execute(sqlQuery);
                assert ret;
                
                ResultSet rs = st.getResultSet();
                ResultSetMetaData rsmd = rs.getMetaData();
                // No first row means no match. DROP_ROW marks the row by its index, so
                // prePredictIgnoreReasons must already hold one entry per row.
                if (!rs.next()) {
                    switch (mapping.notFoundBehavior) {
                        case DROP_ROW:
                            message.prePredictIgnoreReasons.set(rowIdx, PredictionResponse.IgnoreReason.NO_LOOKUP_MATCH);
                            return;
                        case ERROR:
                            throw new RuntimeException("Lookup value not found for " + sqlQuery);
                        case IGNORE:
                            logger.info("No result ... ignoring");
                            return;
                        default:
                            // Nothing to do anyway
                            break;
                    }
                }
                // Values are copied as strings from the first result row into the mapped request
                // columns. The JDBC type of each source column is recorded under the request
                // column name.
                for (String tableCol : mapping.columnsMapping.keySet()) {
                    Column mc = message.table.column(mapping.columnsMapping.get(tableCol));
                    String val = rs.getString(tableCol);
                    row.put(mc, val);
                    int index = rs.findColumn(tableCol);
                    message.columnsSQLTypes.put(mc.getName(), rsmd.getColumnType(index));
                }
                
                // A second row exists only when the lookup matched more than once; with
                // KEEP_FIRST, the values already written stay.
                if (!rs.next()) {
                    return;
                }
                switch (mapping.multimatchBehavior) {
                    case DROP_ROW:
                        message.prePredictIgnoreReasons.set(rowIdx, PredictionResponse.IgnoreReason.MULTIPLE_LOOKUP_MATCHES);
                        return;
                    case ERROR:
                        throw new RuntimeException("Multiple matches for " + sqlQuery);
                    case KEEP_FIRST:
                        logger.info("Multiple results, keeping first ...");
                        break;
                    default:
                        return;
                }
            }
        } catch (MissingLookupKeyException e) {
            // Only MissingLookupKeyException is handled here; SQL errors and the RuntimeExceptions
            // above propagate to process.
            switch (mapping.missingLookupKeyBehavior) {
                case DROP_ROW:
                    message.prePredictIgnoreReasons.set(rowIdx, PredictionResponse.IgnoreReason.MISSING_LOOKUP_KEY);
                    return;
                case ERROR:
                    throw e;
                default:
                    return; // Nothing to do anyway
            }
        }
    }
    
    public void process(PipelineMessage message) throws Exception {
        // One connection serves every row of the message.
        SQLConnectionProvider.SQLConnectionWrapper conn = acquireConnection();

        int rowIdx = 0;
        // rowIdx follows the order of message.table.rows, matching the indexes used in
        // prePredictIgnoreReasons.
        for (MemRow row : message.table.rows) {
            enrichOneRow(message, conn, rowIdx, row);
            rowIdx++;
        }
        if (logger.isTraceEnabled())
            logger.trace("MemTable after enrich:\n" + message.table.dumpToString());
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.join");

}
