/*
 * Serves an endpoint that runs a configured list of SQL statements for each request and returns
 * the columns, rows and update count of each. The constructor resolves connection data once, init
 * tunes a pool of connections built by the factory at the end of the class, and destroy closes
 * that pool. Each call to run borrows one connection for all of the request's statements and binds
 * parameters taken by name from the JSON input. It commits only after statements flagged
 * postCommit, rolls back whatever is left and returns the connection. Metrics are recorded per
 * request, and an audit event is emitted whether the request succeeds or fails.
 */
package com.daltetra.lambda.endpoints.sqlquery;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLQueryEndpointHandler extends LambdaEndpointHandler<SQLQueryEndpointConfig> {

    @Autowired private PasswordEncryptionService cryptoService;
    private final SQLConnectionProvider.SQLConnectionData connData;

    public SQLQueryEndpointHandler(SQLQueryEndpointConfig config) throws IOException, SQLException, DKUSecurityException {
        super(config);
        // The handler is created with new rather than by Spring, so this call is what fills its
        // @Autowired fields.
        SpringUtils.getInstance().autowire(this);
        // Resolved once with an empty auth context; every request passes it to the query runtime,
        // and connection validation uses its dialect.
        this.connData = SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(), null, config.connection);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        assert lmContext != null;
        // FIFO order hands out the longest-idle connection first, so idle connections are reused
        // in turn.
        connectionsPool.setLifo(false);
        connectionsPool.setTestOnBorrow(false);
        connectionsPool.setTestOnReturn(false);
        // Connections are not checked on borrow or return; the idle evictor validates them with
        // SELECT 1 every evictionIntervalMS and drops those that fail or have stayed idle longer
        // than connectionsEvictionTimeMS.
        connectionsPool.setTestWhileIdle(true);
        // Once maxPooledConnections are out, further requests wait for one to be returned instead
        // of failing at once.
        connectionsPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        connectionsPool.setMinEvictableIdleTimeMillis(serverEndpointConfig.sql.connectionsEvictionTimeMS);
        connectionsPool.setTimeBetweenEvictionRunsMillis(serverEndpointConfig.sql.evictionIntervalMS);
        connectionsPool.setMaxActive(serverEndpointConfig.sql.maxPooledConnections);
    }

    @Override
    public synchronized void destroy() {
        // A failure to close the pool is logged and not rethrown, so shutdown goes on.
        logger.info("Destroy endpoint");
        try {
            connectionsPool.close();
        } catch (Exception e) {
            logger.error("Failed to destroy endpoint", e);
        }
    }

    public static class QueryResultColumn {
        public QueryResultColumn(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String name;
        public String type;
    }

    /**
     * Result of one statement: rows hold the string cell values copied from the runtime, and
     * updatedRows holds its update count.
     */
    public static class QueryResult {
        public List<QueryResultColumn> columns = new ArrayList<>();
        public List<Object[]> rows = new ArrayList<>();
        public long updatedRows;
    }

    /**
     * Response of run: one QueryResult per configured statement in config order, plus the API
     * context created at the start of the request.
     */
    public static class QueriesResult {
        public List<QueryResult> results = new ArrayList<>();
        public ResponseElements.Context apiContext;
    }

    /**
     * Statements run in config order on one borrowed connection; the first failure stops the loop,
     * and its exception is rethrown after the rollback and the audit.
     */
    public QueriesResult run(JsonObject input, ServiceManager.RefcountedEndpoint re) throws Exception {
        QueriesResult ret = new QueriesResult();
        ret.apiContext = newContext();
        
        // Counted before any work, so failed requests are counted too.
        APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();
        Exception error = null;
        // The timer covers the wait for a pooled connection as well as running the statements.
        try (final DSSMetrics.TimeCtx tctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "totalProcessing")) {
            SQLConnectionProvider.SQLConnectionWrapper wrapper = connectionsPool.borrowObject();
            try {

                for (SQLQueryEndpointConfig.SQLQueryEndpointQuery eq : config.queries) {

                    List<Object> paramValues = new ArrayList<>();
                    for (SQLQueryEndpointConfig.SQLQueryEndpointParam queryParam : eq.inputParameters) {
                        JsonElement value = input.get(queryParam.name);
                        // A key absent from the input binds SQL NULL; an explicit JSON null is a
                        // JsonNull, not a JsonPrimitive, so it is rejected below like arrays and
                        // objects.
                        if (value == null) {
                            paramValues.add(null);
                        } else if (value instanceof JsonPrimitive) {
                            JsonPrimitive jp = (JsonPrimitive) value;
                            // Numbers are bound as Number and booleans as Boolean, and any other
                            // primitive as text; for example {"id": 5, "name": "x"} binds 5 and
                            // "x".
                            if (jp.isNumber()) {
                                paramValues.add(jp.getAsNumber());
                            } else if (jp.isBoolean()) {
                                paramValues.add(jp.getAsBoolean());
                            } else {
                                paramValues.add(jp.getAsString());
                            }
                        } else {
                            throw new IllegalArgumentException("Bad value kind for parameter " + queryParam.name);
                        }
                    }

                    QueryParams queryParams = new QueryParams();
                    queryParams.sql = eq.query;
                    // Each statement gets its own runtime over the shared borrowed connection.
                    SQLQueryRuntime runtime = new SQLQueryRuntime(queryParams, paramValues, connData, wrapper,
                            DSSAuthCtx.newNone(), null);
                    logger.info("Run query " + queryParams.sql + "\nwith params " + JSON.json(paramValues));
                    try {
                        runtime.init(eq.maxResults);
                        // A maxResults of zero or less means no limit, so page 0 is read with a
                        // size of Integer.MAX_VALUE; with maxResults 100 at most 100 rows are
                        // read.
                        QueryRunResult qrr = runtime.getPage(0, eq.maxResults > 0 ? eq.maxResults : Integer.MAX_VALUE, null);
                        // An error reported in the result rather than thrown becomes an exception,
                        // so the remaining statements are skipped and the request fails.
                        if (qrr.errorMessage != null) {
                            throw new SQLException("Query failed: " + qrr.errorMessage);
                        }
                        QueryResult qr = new QueryResult();
                        for (QueryRunResult.ScriptRunResultColumn origColumn : qrr.columns) {
                            qr.columns.add(new QueryResultColumn(origColumn.name, origColumn.type));
                        }
                        for (String[] origRow : qrr.rows) {
                            qr.rows.add(origRow);
                        }
                        qr.updatedRows = qrr.updatedRows;
                        ret.results.add(qr);

                    } finally {
                        // Runs on success and on failure, so the runtime is closed before the next
                        // statement or the final rollback.
                        runtime.close(false, false);
                    }
                    
                    // Commits only after the query succeeded; work of queries without postCommit
                    // is committed by a later postCommit query of the request, or rolled back.
                    if (eq.postCommit) {
                        logger.debug("Committing as requested by query");
                        wrapper.commit();
                    }
                }
            } finally {
                // Work left uncommitted is rolled back, so no later request commits it.
                try {
                    // Nested so that the connection goes back to the pool even if the rollback
                    // throws.
                    wrapper.getConnection().rollback();
                } finally {
                    connectionsPool.returnObject(wrapper);
                }
            }
        } catch (Exception exc){
            // Kept so the audit below can record the failure.
            error = exc;
            throw exc;
        } finally {
            // Runs on both paths; on failure ret holds only the statements that finished before
            // the error.
            audit(re, input, ret, ret.apiContext, error);
        }
        return ret;
    }

    private void audit(ServiceManager.RefcountedEndpoint re, JsonObject input, QueriesResult ret, ResponseElements.Context apiContext, Exception error) {
        // Errors while auditing are logged and swallowed, so they never replace the request's own
        // result or exception.
        try {
            createEvent(re, logger, input,
                createResult(JSON.toJsonArray(ret.results)), error,
                JSON.json(ret), JSON.json(apiContext))
            .ifPresent(AuditTrailService.EmittableAuditObj::emit);
        } catch (Exception e) {
            logger.warn("failed to log queries", e);
        }
    }

    /**
     * The message type and the query type both identify this endpoint kind as sql-query.
     */
    @Override
    protected String getMessageType(){
        return "sql-query";
    }
    
    @Override
    protected String getQueryType(){
        return "sql-query";
    }

    /**
     * Declared before connectionsPool because field initializers run in text order and the pool is
     * built from this factory; connData is read only later, when validation runs.
     */
    private final PoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper> connectionFactory = new BasePoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper>() {
        @Override
        public SQLConnectionProvider.SQLConnectionWrapper makeObject() throws Exception {
            logger.info("Creating a new SQL connection");
            // Each new pooled connection is opened from the endpoint's connection config with an
            // empty auth context.
            return SQLConnectionProvider.newConnection(config.connection, DSSAuthCtx.newNone(), null);
        }

        @Override
        public void activateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Activate SQLServer connection");
        }

        @Override
        public void destroyObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Destroy SQL connection");
            // Called when the pool drops a connection, such as after failed validation, eviction
            // or pool close.
            connection.close();
        }

        @Override
        public void passivateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Passivate SQL connection");
        }

        @Override
        public boolean validateObject(SQLConnectionProvider.SQLConnectionWrapper connection) {
            logger.debug("Validate SQL connection");

            // Check the connection with a trivial "SELECT 1" in the connection's dialect
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.select(ef.cst(1));
            String select1 = qb.toSQL(connData.getDialect());
            try {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(select1);
                    // Success only needs execute to finish without an SQLException; the result is
                    // not read.
                    return true;
                }
            } catch (SQLException e) {
                // Returning false makes the pool destroy this connection instead of keeping it
                // idle.
                logger.info("SQL connection is not functional, dropping it", e);
                return false;
            }
        }
    };

    private GenericObjectPool<SQLConnectionProvider.SQLConnectionWrapper> connectionsPool = new GenericObjectPool<>(connectionFactory);

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.custPredEPH");
}
