/*
 * newWithAutoBucketing resolves the SQL connection named in the dataset params and opens a JDBC
 * connection with autocommit off. The constructor then recreates the table and prepares one INSERT
 * with a parameter per schema column. For each row, emitRow binds the values through bind, which
 * parses each string by its column type, and queues the row in a batch. flush runs the batch every
 * BUCKET_SIZE rows, and lastRowEmitted flushes the rest and commits. On any failure,
 * rollbackAndClose drops the uncommitted inserts and closes the connection.
 */
package com.daltetra.dip.dataflow.exec.stream;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes a stream of rows into the table of a SQL dataset, replacing its content (OVERWRITE, the
 * only write mode): the table is dropped and made again from the dataset's schema, rows are
 * inserted with JDBC parameters, in batches of BUCKET_SIZE rows, and everything is committed by
 * lastRowEmitted. A value that cannot be read as its column's type is written as NULL and counted
 * as a warning.
 */
public class ToDatasetStreamer implements ProcessorOutput {
    /**
     * Rows queued before executeBatch runs: with 2500 rows, two batches of 1000 run in emitRow and
     * the last 500 run in lastRowEmitted.
     */
    private static final int BUCKET_SIZE = 1000;

    private final Dataset dataset;
    private final WarningsContext warnings;
    private final List<SchemaColumn> schemaColumns;
    private final List<Column> columns = new ArrayList<>();
    private final SQLConnectionProvider.SQLConnectionWrapper connection;
    private final PreparedStatement insert;
    /**
     * Given to setTimestamp for DATE values, so the instant is written as UTC time rather than in
     * the JVM's default zone.
     */
    private final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Rows added to the batch but not yet executed; flush resets it to 0.
     */
    private int pending;
    /**
     * Rows executed so far, used only in the final log line.
     */
    private long written;

    public static ToDatasetStreamer newWithAutoBucketing(AuthCtx authCtx, Dataset dataset, Partition partition, StreamColumnFactory scf,
            WarningsContext warnings, Output.WriteMode mode) throws Exception {
        // Checked before any connection is opened, since a table with no columns cannot be
        // created.
        if (dataset.getSchema() == null || dataset.getSchema().getColumns().isEmpty()) {
            throw ErrorContext.iaef("Dataset %s has no columns", dataset.getFullName());
        }
        // The params must already be parsed into the SQL config class, or this cast throws.
        AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();
        SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(authCtx, null, config.connection);
        SQLConnectionProvider.SQLConnectionWrapper connection = SQLConnectionProvider.newConnection(connData, authCtx, null);
        // The constructor drops and creates the table and prepares the insert; if any of that
        // fails, no streamer exists to clean up, so the connection is rolled back and closed here.
        try {
            return new ToDatasetStreamer(dataset, config, connData.getDialect(), connection, scf, warnings);
        } catch (Exception e) {
            rollbackAndClose(connection);
            throw e;
        }
    }

    private ToDatasetStreamer(Dataset dataset, AbstractSQLDatasetHandler.AbstractSQLConfig config, SQLDialect dialect,
            SQLConnectionProvider.SQLConnectionWrapper connection, StreamColumnFactory scf, WarningsContext warnings) throws SQLException {
        this.dataset = dataset;
        this.warnings = warnings;
        this.connection = connection;
        this.schemaColumns = dataset.getSchema().getColumns();

        String table = dialect.getQuotedTableFullName(config.catalog, config.schema, config.table);
        List<String> definitions = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (SchemaColumn col : schemaColumns) {
            // Stream columns are looked up by name once here rather than on every row; entry i of
            // columns belongs to schema column i.
            columns.add(scf.column(col.getName()));
            // The dialect picks the SQL type, given maxLength (-1 when not set).
            definitions.add(dialect.quoteIdentifier(col.getName()) + " " + dialect.getColumnType(col.getType(), col.maxLength));
            names.add(dialect.quoteIdentifier(col.getName()));
            marks.add("?");
        }
        // The existing table is dropped first, so each run replaces the whole content; the
        // statement is closed before the insert is prepared.
        try (Statement st = connection.createStatement()) {
            logger.info("Dropping table " + table);
            st.execute(dialect.getDropTableIfExists(table));
            String create = "CREATE TABLE " + table + " (" + String.join(", ", definitions) + ")";
            logger.info("Creating table: " + create);
            st.execute(create);
        }
        // Prepared once and reused for every row; values reach the database only as parameters,
        // never in the SQL text.
        this.insert = connection.getConnection().prepareStatement(
                "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", marks) + ")");
    }

    public ProcessorOutput getAsOutput() {
        return this;
    }

    @Override
    public void emitRow(Row row) throws Exception {
        // Any failure while binding or running a batch rolls back and closes the connection before
        // rethrowing, so the streamer cannot be used afterwards.
        try {
            for (int i = 0; i < columns.size(); i++) {
                // JDBC parameters start at 1, so schema column i binds to parameter i + 1.
                bind(i + 1, schemaColumns.get(i), row.get(columns.get(i)));
            }
            insert.addBatch();
            // With BUCKET_SIZE 1000, the 1000th queued row runs the batch and pending returns to
            // 0.
            if (++pending >= BUCKET_SIZE) {
                flush();
            }
        } catch (Exception e) {
            rollbackAndClose(connection);
            throw e;
        }
    }

    @Override
    public void lastRowEmitted() throws Exception {
        try {
            // Sends the last partial batch before the commit; with no rows at all, nothing is
            // executed and the commit leaves an empty table.
            flush();
            insert.close();
            connection.commit();
        } catch (Exception e) {
            rollbackAndClose(connection);
            throw e;
        }
        // Closed outside the try: the data is already committed, so a failure here does not lead
        // to a rollback.
        connection.close();
        logger.infoV("Wrote %d rows to %s, warnings: %s", written, dataset.getFullName(), warnings.getCounts());
    }

    private void flush() throws SQLException {
        // Skips executeBatch when nothing is queued, as happens when the row count is a multiple
        // of BUCKET_SIZE.
        if (pending > 0) {
            insert.executeBatch();
            // Counts the queued rows, not the update counts that executeBatch returns.
            written += pending;
            pending = 0;
        }
    }

    private void bind(int idx, SchemaColumn col, String value) throws SQLException {
        Type type = col.getType();
        // A null value skips parsing and goes straight to setNull with the column's SQL type.
        if (value != null) {
            try {
                switch (type) {
                    case TINYINT:
                    case SMALLINT:
                    case INT:
                    case BIGINT:
                        // Every integer type binds as a long after trimming: " 42 " gives 42,
                        // while "4.2", "1e3" or a value beyond the long range fails and becomes
                        // NULL.
                        insert.setLong(idx, Long.parseLong(value.trim()));
                        return;
                    case FLOAT:
                    case DOUBLE:
                        // Double.parseDouble also accepts forms such as "1e3", "NaN" and
                        // "Infinity".
                        insert.setDouble(idx, Double.parseDouble(value.trim()));
                        return;
                    case BOOLEAN:
                        // Only true/false in any case, 1 and 0 are accepted; "yes" becomes NULL
                        // with a warning.
                        insert.setBoolean(idx, parseBoolean(value.trim()));
                        return;
                    case DATE:
                        // Written as an instant with the UTC calendar: a time of 10:00 with offset
                        // +02:00 is stored as 08:00.
                        insert.setTimestamp(idx, Timestamp.from(parseInstant(value.trim())), utc);
                        return;
                    case DATEONLY:
                        // Only ISO yyyy-MM-dd is accepted; a value with a time part fails and
                        // becomes NULL.
                        insert.setDate(idx, java.sql.Date.valueOf(LocalDate.parse(value.trim())));
                        return;
                    case DATETIMENOTZ:
                        // A space is turned into T, so both "yyyy-MM-dd HH:mm:ss" and ISO forms
                        // parse; a value with an offset fails, and the time is written as
                        // wall-clock time without the UTC calendar.
                        insert.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.parse(value.trim().replace(' ', 'T'))));
                        return;
                    default:
                        // Every other type, strings included, is written as is, without trimming.
                        insert.setString(idx, value);
                        return;
                }
            } catch (IllegalArgumentException | DateTimeParseException e) {
                warnings.addWarning("INVALID_VALUE", "Cannot read '" + value + "' as " + type + " for column " + col.getName() + ", writing NULL");
            }
        }
        insert.setNull(idx, nullType(type));
    }

    /**
     * SQL type passed to setNull, matching the setters above: every integer type maps to BIGINT
     * because it binds with setLong.
     */
    private static int nullType(Type type) {
        switch (type) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                return Types.BIGINT;
            case FLOAT:
            case DOUBLE:
                return Types.DOUBLE;
            case BOOLEAN:
                return Types.BOOLEAN;
            case DATE:
            case DATETIMENOTZ:
                return Types.TIMESTAMP;
            case DATEONLY:
                return Types.DATE;
            default:
                return Types.VARCHAR;
        }
    }

    private static boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean: " + value);
    }

    /** An ISO-8601 point in time; without an offset, the time is taken as UTC. */
    private static Instant parseInstant(String value) {
        // Lets a space stand in for T between date and time.
        String iso = value.replace(' ', 'T');
        try {
            // Tried first with an offset or Z, which fixes the instant directly.
            return OffsetDateTime.parse(iso).toInstant();
        } catch (DateTimeParseException e) {
            // A 10-character value is a bare date, taken as midnight UTC; any other value without
            // an offset is read as a local date-time in UTC, and if that also fails, the
            // DateTimeParseException reaches bind.
            if (iso.length() == 10) {
                return LocalDate.parse(iso).atStartOfDay().toInstant(ZoneOffset.UTC);
            }
            return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC);
        }
    }

    private static void rollbackAndClose(SQLConnectionProvider.SQLConnectionWrapper connection) {
        // Each step logs its failure instead of throwing, so the exception that triggered the
        // cleanup is the one rethrown, and close is tried even when the rollback fails.
        try {
            connection.getConnection().rollback();
        } catch (SQLException e) {
            logger.warn("Failed to roll back", e);
        }
        try {
            connection.close();
        } catch (SQLException e) {
            logger.warn("Failed to close connection", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.dataflow.todataset");
}
