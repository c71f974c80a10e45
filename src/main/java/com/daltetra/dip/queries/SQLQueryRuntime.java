package com.daltetra.dip.queries;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Runs one statement on a connection that the caller owns, its parameters bound in order, and
 * reads its result by pages. When the run fails and the connection is not in autocommit, close
 * rolls the transaction back, so that the connection can be used again.
 */
public class SQLQueryRuntime {
    private final QueryParams queryParams;
    private final List<Object> params;
    private final SQLConnectionProvider.SQLConnectionWrapper connection;
    private final Integer queryTimeoutSeconds;

    private PreparedStatement statement;
    private ResultSet resultSet;
    private long updateCount;
    private boolean failed;

    /**
     * The connection is already open, so connData and authCtx are not needed here.
     * queryTimeoutSeconds: null for no timeout.
     */
    public SQLQueryRuntime(QueryParams queryParams, List<Object> params, SQLConnectionProvider.SQLConnectionData connData,
            SQLConnectionProvider.SQLConnectionWrapper connection, AuthCtx authCtx, Integer queryTimeoutSeconds) {
        this.queryParams = queryParams;
        this.params = params;
        this.connection = connection;
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    /** Runs the statement; maxResults of 0 or less means no row limit. */
    public void init(int maxResults) throws SQLException {
        try {
            statement = connection.getConnection().prepareStatement(queryParams.sql);
            if (maxResults > 0) {
                // Limits the rows at the driver. When maxResults is 0 or less no limit is set.
                statement.setMaxRows(maxResults);
            }
            if (queryTimeoutSeconds != null) {
                statement.setQueryTimeout(queryTimeoutSeconds);
            }
            for (int i = 0; i < params.size(); i++) {
                bind(statement, i + 1, params.get(i));
            }
            if (statement.execute()) {
                resultSet = statement.getResultSet();
            } else {
                // getUpdateCount gives -1 when there is no count, so this becomes 0.
                updateCount = Math.max(0, statement.getUpdateCount());
            }
        } catch (SQLException | RuntimeException e) {
            // Marks the run as failed so that close rolls back, then rethrows the exception
            // unchanged.
            failed = true;
            throw e;
        }
    }

    private static void bind(PreparedStatement st, int idx, Object value) throws SQLException {
        if (value == null) {
            st.setNull(idx, Types.NULL);
        } else if (value instanceof Boolean) {
            st.setBoolean(idx, (Boolean) value);
        } else if (value instanceof Number) {
            String s = value.toString();
            // Integers of up to 18 digits always fit in a long. Longer integers and decimals go
            // through BigDecimal. For example, 42 is bound with setLong and 3.5 with BigDecimal
            // "3.5".
            if (s.matches("-?\\d{1,18}")) {
                st.setLong(idx, Long.parseLong(s));
            } else {
                st.setBigDecimal(idx, new BigDecimal(s));
            }
        } else {
            // Any other type is cast to String. A value that is not a String throws
            // ClassCastException, which init records as a failure.
            st.setString(idx, (String) value);
        }
    }

    /**
     * Up to limit rows after skipping offset rows of what is left to read. A failure is reported in
     * errorMessage. fetchSize: rows fetched per round trip, null for the
     * driver's default.
     */
    public QueryRunResult getPage(int offset, int limit, Integer fetchSize) {
        QueryRunResult ret = new QueryRunResult();
        try {
            // A statement without a result set gives a page with no columns or rows, only
            // updatedRows.
            if (resultSet == null) {
                ret.updatedRows = updateCount;
                return ret;
            }
            if (fetchSize != null) {
                resultSet.setFetchSize(fetchSize);
            }
            ResultSetMetaData md = resultSet.getMetaData();
            int ncols = md.getColumnCount();
            for (int i = 1; i <= ncols; i++) {
                QueryRunResult.ScriptRunResultColumn col = new QueryRunResult.ScriptRunResultColumn();
                col.name = md.getColumnLabel(i);
                col.type = md.getColumnTypeName(i);
                ret.columns.add(col);
            }
            int skipped = 0;
            // The cursor only moves forward, so offset counts from where the previous page
            // stopped. For example, two calls to getPage(0, 100) return rows 1-100 and then rows
            // 101-200.
            while (skipped < offset && resultSet.next()) {
                skipped++;
            }
            while (ret.rows.size() < limit && resultSet.next()) {
                String[] row = new String[ncols];
                for (int i = 0; i < ncols; i++) {
                    row[i] = resultSet.getString(i + 1);
                }
                ret.rows.add(row);
            }
        } catch (SQLException | RuntimeException e) {
            failed = true;
            // Rows read before the failure stay in the page, and close will roll back.
            ret.errorMessage = e.getMessage();
        }
        return ret;
    }

    /**
     * Closes the statement. If the run failed, rolls back (when not in autocommit). Then commits
     * if asked, and closes the connection if asked.
     */
    public void close(boolean closeConnection, boolean commit) throws SQLException {
        // A failure to close the statement is only logged, so the rollback or commit and the
        // connection close still run.
        Connection conn = connection.getConnection();
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            logger.warn("Failed to close statement", e);
        }
        // After a failure nothing is committed, even when commit is true.
        if (failed) {
            try {
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
            } catch (SQLException e) {
                logger.warn("Failed to roll back after a failed query", e);
            }
        } else if (commit) {
            conn.commit();
        }
        if (closeConnection) {
            conn.close();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.queries.sql");
}
