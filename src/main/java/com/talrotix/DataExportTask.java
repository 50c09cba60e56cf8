/*
 * Exports rows of the proc's first input table to a JDBC target. call() opens a connection through
 * GenericJdbcConnector and prepares the remote_query statement. It binds each row from startIndex
 * through endIndex as positional parameters and sends the rows in batches through executeBatch.
 * That method commits when auto-commit could be switched off, rolls back on failure, and uses
 * countApplied to turn driver counts into a number of applied records. Errors go into errorsList,
 * capped at 100, and are returned in the TaskResult with the inserted and not-inserted counts;
 * files gathered while connecting are cleared whether the task succeeds or fails.
 */
package com.talrotix;

import com.gpudb.GPUdb;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;

/**
 * Each instance keeps one errorsList that call() never clears, so errors from repeated calls on
 * the same instance would pile up in the same list.
 */
public class DataExportTask implements Callable<DataImportTask.TaskResult> {

    Logger logger;
    GPUdb gpudbConn;
    int rankNumber;
    int tomNumber;
    int queryId;
    /**
     * Inclusive row range of the input table; call() also stops at the table size, so an endIndex
     * past the last row is harmless.
     */
    long startIndex, endIndex;
    Map<String, String> requestParams;
    String query;
    /**
     * Returned as is in the TaskResult; filled only through addError.
     */
    List<String> errorsList;


    DataExportTask(Logger logger, GPUdb gpudbConn, int rankNumber, int tomNumber, String query,
            int queryId, long startIndex, long endIndex, Map<String, String> requestParams) {
        this.query = query;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.logger = logger;
        this.requestParams = requestParams;
        this.gpudbConn = gpudbConn;
        this.rankNumber = rankNumber;
        this.tomNumber = tomNumber;
        this.queryId = queryId;
        this.errorsList = new ArrayList<>();
    }

    // Caps the per-request error list at 100 entries.
    private void addError(String error) {
        // Once 100 messages are held, later ones are dropped, but the not-inserted count in the
        // result still covers their records.
        if (errorsList.size() < 100) {
            errorsList.add(error);
        }
    }

    // Number of records that were definitely applied, given the return value of
    // executeBatch() (one count per statement) or the updateCounts of a
    // BatchUpdateException (one count per statement that was attempted).
    static long countApplied(int[] counts, long batchRecords, boolean fromBatchUpdateException)
    {
        // A null array yields 0 applied, so a driver reporting nothing is treated as if no record
        // was applied.
        if (counts == null)
            return 0; // no per-statement results reported

        long applied = 0;
        // Example for a 5-record batch with counts [1, 1, -2, 0, -3]: the two 1s and
        // SUCCESS_NO_INFO (-2) count, while 0 and EXECUTE_FAILED (-3) do not, giving 3.
        if (fromBatchUpdateException || (counts.length == batchRecords))
        {   // one entry per statement attempted: a record counts as applied if
            // it was inserted or succeeded without a row count (SUCCESS_NO_INFO)
            for (int count : counts)
            {
                if (count > 0 || count == Statement.SUCCESS_NO_INFO)
                    applied++;
            }
        }
        else
        {   // one entry per executed statement
            // Reached when the driver returns fewer or more entries than records, e.g. one
            // aggregate count [5] for a 5-record batch, which adds 5.
            for (int count : counts)
            {   // EXECUTE_FAILED statements are excluded from applied count
                // SUCCESS_NO_INFO statements have an unknown number of applied rows, assume all
                if (count == Statement.SUCCESS_NO_INFO)
                    return batchRecords;
                if (count > 0)
                    applied += count;
            }
        }

        // never report more applied rows than records in the batch
        return Math.min(applied, batchRecords);
    }

    // Adds one error for the records of a (partially) failed batch that were
    // not inserted; uses the warnings of the prepared statement, if any.
    private void addNotAppliedErrors(PreparedStatement stmt, long notApplied)
    {
        boolean found = false;
        try
        {
            // Every warning is recorded, subject to the 100-entry cap; executeBatch clears
            // warnings first, so only this batch's warnings appear here.
            for (SQLWarning warning = stmt.getWarnings(); warning != null; warning = warning.getNextWarning())
            {
                addError(warning.getMessage());
                found = true;
            }
        }
        catch (Exception e)
        {
            logger.debug("Could not get warnings of batch: " + e.getMessage());
        }

        // Covers both a statement with no warnings and a failing getWarnings, so each shortfall
        // leaves at least one message.
        if (!found)
            addError(notApplied + " record(s) not inserted by the target");
    }

    // Executes the current batch, commits it unless auto-commit is in use,
    // and returns the number of applied records.
    private long executeBatch(Connection conn, PreparedStatement stmt, boolean autoCommitEnabled, boolean transactional, long batchRecords)
    {
        try
        {
            try
            {
                // Clearing first stops warnings from an earlier batch being reported against this
                // one; a failure here is only logged.
                stmt.clearWarnings();
            }
            catch (Exception e)
            {
                logger.debug("Error while clearing warnings: " + e.getMessage());
            }

            int[] row_counts = stmt.executeBatch();

            // With auto-commit still on, the driver has already committed each statement, so an
            // explicit commit is needed only when it was disabled.
            if (!autoCommitEnabled) {
                logger.debug("doing commit of batch.. ");
                conn.commit();
            }

            // A commit failure jumps to the catch block before counting, so a batch that could not
            // be committed is never reported as applied.
            long applied = countApplied(row_counts, batchRecords, false);
            if (applied < batchRecords)
                addNotAppliedErrors(stmt, batchRecords - applied);
            return applied;
        }
        catch (Exception e)
        {
            logger.info ("Got exception: " + e.getMessage());

            try
            {
                // Discards queued parameter sets so the failed rows are not sent again with the
                // next batch.
                stmt.clearBatch();
            }
            catch (Exception ce)
            {
                logger.debug("Error while clearing batch: " + ce.getMessage());
            }

            boolean rolledBack = false;
            try
            {
                if (!autoCommitEnabled)
                {
                    logger.debug("Rolling back " + e.getMessage());
                    conn.rollback();
                    // A rollback counts as undoing the batch only if the target reports
                    // transaction support; otherwise rows may still be in place.
                    rolledBack = transactional;
                }
            }
            catch (Exception re)
            {
                logger.info("Error while rolling back batch inserts ");
            }

            // A generic exception on a multi-record batch that was not rolled back gives no
            // per-record counts, so 0 is reported with a note that some rows may exist anyway.
            if (!rolledBack && !(e instanceof BatchUpdateException) && batchRecords > 1)
            {   // some records of the batch may be in effect
                addError(e.getMessage() + " (the target could not roll back the failed batch;"
                          + " some of its " + batchRecords + " record(s) may have been inserted)");
                return 0;
            }

            addError(e.getMessage());
            // Rolled back gives 0; a BatchUpdateException uses its update counts, one per
            // attempted statement (e.g. [1, 1] for a 5-record batch gives 2); any other case gives
            // 0.
            return rolledBack ? 0 : (e instanceof BatchUpdateException)
                ? countApplied(((BatchUpdateException)e).getUpdateCounts(), batchRecords, true)
                : 0;
        }
    }

    // Whether the prepared-statement parameter at a one-based index is of a
    // vendor-specific type (Types.OTHER or Types.JAVA_OBJECT).
    private boolean isVendorTypeParameter(ParameterMetaData parameterMetaData, int parameterIndex)
    {
        try
        {
            // Index is one-based, matching JDBC parameter numbering.
            int parameterType = parameterMetaData.getParameterType(parameterIndex);
            return (parameterType == Types.OTHER) || (parameterType == Types.JAVA_OBJECT);
        }
        catch (Exception e)
        {
            logger.debug("Could not get type of parameter " + parameterIndex + ": " + e.getMessage());
            // Any lookup failure answers false, so the caller falls back to binding the value as a
            // plain string.
            return false;
        }
    }

    @Override
    public DataImportTask.TaskResult call() throws Exception{
        logger.trace("Received export request ");
        // The SQL comes from the remote_query request parameter; its placeholders are filled by
        // position from the input columns.
        String query = requestParams.get("remote_query");
        ProcData procData = ProcData.get();
        // Stays true unless setAutoCommit(false) succeeds below; executeBatch uses it to decide
        // between commit/rollback and relying on the driver.
        boolean autoCommitEnabled = true;

        long insertedRowCount = 0, i = 0;
        // Declared outside the try blocks so the catch can log the row and parameter being bound
        // when a failure happened.
        int j = 0, k = 0;

        // paths of files to clear once the task is done
        List<String> filesToClear = new ArrayList<String>();
        long startTimestamp = System.currentTimeMillis();
        try
        {
            // filesToClear is filled by the connector while connecting and cleared in the finally
            // block; try-with-resources closes the statement and connection.
            try (Connection conn = GenericJdbcConnector.createJdbcConnection(this.gpudbConn, this.requestParams, filesToClear))
            {
                try (PreparedStatement stmt = conn.prepareStatement(query))
                {
                    ParameterMetaData parameterMetaData = stmt.getParameterMetaData();
                    // Metadata is required, since null binding needs each parameter's SQL type and
                    // the vendor-type checks query it.
                    if (parameterMetaData == null)
                        throw new RuntimeException("JDBC Driver does not support parameter metadata or given statement does not have parameters");

                    try
                    {
                        // Turning auto-commit off lets each batch be committed or rolled back as a
                        // unit; if the driver refuses, the insert runs with auto-commit.
                        conn.setAutoCommit(false);
                        autoCommitEnabled = false;
                    }
                    catch (Exception e)
                    {
                        logger.warn("Disabling auto-commit failed with error: " + e.getMessage() + ", using autocommit for inserts");
                    }

                    boolean transactional = false;
                    try
                    {
                        // Stays false when the query fails, so a rollback is then not trusted to
                        // have undone a failed batch.
                        transactional = conn.getMetaData().supportsTransactions();
                    }
                    catch (Exception e)
                    {
                        logger.debug("Could not get transaction support of target: " + e.getMessage());
                    }

                    long batchRecords = 0, totalNumberOfRecords = 0;
                    long inputRowsSize = procData.getInputData().getTable(0).getSize();
                    List<ProcData.InputColumn> inputColumns =
                        procData.getInputData().getTable(0).getColumns();
                    int columnsCount = inputColumns.size();
                    // Defaults to 200000; a non-numeric value throws NumberFormatException, and 0
                    // makes the modulo below throw ArithmeticException.
                    int batchSize = (requestParams.get("batch_size") != null) ? Integer.parseInt(requestParams.get("batch_size")) : 200000;

                    // Computed once per task, and only for IPV4 and UUID columns; entries for
                    // other types stay false.
                    boolean[] vendorTypeParams = new boolean[columnsCount];
                    for (j = 0; j < columnsCount; ++j)
                    {
                        ProcData.ColumnType columnType = inputColumns.get(j).getType();
                        if ((columnType == ProcData.ColumnType.IPV4) || (columnType == ProcData.ColumnType.UUID))
                            vendorTypeParams[j] = isVendorTypeParameter(parameterMetaData, j + 1);
                    }

                    // Example: startIndex 0, endIndex 999 and a 500-row table bind rows 0 through
                    // 499.
                    for (i = startIndex; (i <= endIndex) && (i < inputRowsSize); i++)
                    {
                        for (j = 0; j < columnsCount; j++)
                        {
                            // Column j binds to parameter j + 1, so the query's placeholders must
                            // follow the input column order.
                            k = j + 1;

                            if (inputColumns.get(j).isNull(i))
                            {
                                // Nulls are typed with the parameter's declared SQL type from the
                                // metadata, whatever the input column type.
                                stmt.setNull(k, parameterMetaData.getParameterType(k));
                                continue;
                            }

                            switch (inputColumns.get(j).getType())
                            {
                                case BOOLEAN:
                                    stmt.setBoolean(k, inputColumns.get(j).getBoolean(i));
                                    break;

                                case BYTES:
                                    stmt.setBytes(k, inputColumns.get(j).getVarBytes(i));
                                    break;

                                case CHAR1:
                                case CHAR2:
                                case CHAR4:
                                case CHAR8:
                                case CHAR16:
                                case CHAR32:
                                case CHAR64:
                                case CHAR128:
                                case CHAR256:
                                    stmt.setString(k, inputColumns.get(j).getChar(i));
                                    break;

                                case DATE:
                                    // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
                                    // IllegalArgumentException otherwise, which aborts the task.
                                    stmt.setDate(k, Date.valueOf(inputColumns.get(j).toString(i)));
                                    break;

                                case DATETIME:
                                    // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form;
                                    // any other text throws IllegalArgumentException.
                                    stmt.setTimestamp(k, Timestamp.valueOf(inputColumns.get(j).toString(i)));
                                    break;

                                case DECIMAL:
                                case DECIMAL12:
                                    stmt.setBigDecimal(k, inputColumns.get(j).getBigDecimal(i));
                                    break;

                                case DOUBLE:
                                    stmt.setDouble(k, inputColumns.get(j).getDouble(i));
                                    break;

                                case FLOAT:
                                    stmt.setFloat(k, inputColumns.get(j).getFloat(i));
                                    break;

                                case INT:
                                    stmt.setInt(k, inputColumns.get(j).getInt(i));
                                    break;

                                case INT8:
                                    stmt.setByte(k, inputColumns.get(j).getByte(i));
                                    break;

                                case INT16:
                                    stmt.setShort(k, inputColumns.get(j).getShort(i));
                                    break;

                                case LONG:
                                // TIMESTAMP values are bound as their raw long number, not
                                // converted to a java.sql.Timestamp.
                                case TIMESTAMP:
                                    stmt.setLong(k, inputColumns.get(j).getLong(i));
                                    break;

                                case JSON:
                                case STRING:
                                case ARRAY:
                                    stmt.setString(k, inputColumns.get(j).getVarString(i));
                                    break;

                                case TIME:
                                    stmt.setString(k, inputColumns.get(j).toString(i));
                                    break;

                                // Types.OTHER lets a driver with a vendor address type convert the
                                // text itself; otherwise the text goes in as a plain string.
                                case IPV4:
                                    if (vendorTypeParams[j])
                                        stmt.setObject(k, inputColumns.get(j).toString(i), Types.OTHER);
                                    else
                                        stmt.setString(k, inputColumns.get(j).toString(i));
                                    break;

                                case UUID:
                                    if (vendorTypeParams[j])
                                        stmt.setObject(k, inputColumns.get(j).getUUID(i));
                                    else
                                        stmt.setString(k, inputColumns.get(j).getUUID(i).toString());
                                    break;

                                case ULONG:
                                    // Routed through BigDecimal because unsigned 64-bit values
                                    // above Long.MAX_VALUE do not fit a long.
                                    stmt.setBigDecimal(k, new BigDecimal(inputColumns.get(j).getBigInteger(i)));
                                    break;
                                case VECTOR:
                                    byte[] varBytes = inputColumns.get(j).getVarBytes(i);
                                    int size = varBytes.length;
                                    // Each float takes 4 bytes in the platform's native byte
                                    // order; trailing bytes are ignored, e.g. 10 bytes give 2
                                    // floats.
                                    int numFloats = size/4;
                                    ByteBuffer buffer = ByteBuffer.wrap(varBytes, 0, size);

                                    buffer.order(ByteOrder.nativeOrder());
                                    float[] result = new float[numFloats];

                                    for (int x = 0; x < numFloats; x++) {
                                        result[x] = buffer.getFloat();
                                        logger.info("Float value: " + result[x]);
                                    }
                                    // The vector is sent as text in the form produced by
                                    // Arrays.toString, such as "[1.0, 2.5]".
                                    stmt.setString(k, Arrays.toString(result));
                                    break;
                                default:
                                    // Any unhandled column type aborts the whole task, not just
                                    // the row.
                                    throw new IllegalStateException("Invalid data type");
                            }
                        }
                        stmt.addBatch();
                        // A row counts as attempted once queued, so total minus inserted gives the
                        // not-inserted figure.
                        totalNumberOfRecords += 1;
                        batchRecords += 1;

                        // Example with batchSize 200000: the batch runs when 200000 rows are
                        // queued, and batchRecords restarts at 0 for the next one.
                        if ((batchRecords % batchSize) == 0)
                        {
                            insertedRowCount += executeBatch(conn, stmt, autoCommitEnabled, transactional, batchRecords);
                            batchRecords = 0;
                        }
                    }
                    if (batchRecords > 0)
                    {   // execute the remaining records
                        insertedRowCount += executeBatch(conn, stmt, autoCommitEnabled, transactional, batchRecords);
                    }
                    long endTimestamp = System.currentTimeMillis();
                    // Example: 1000 rows bound and 950 applied report 50 not inserted.
                    return new DataImportTask.TaskResult(queryId, startTimestamp, endTimestamp, insertedRowCount, totalNumberOfRecords-insertedRowCount, errorsList);
                }
            }
        }
        catch (Exception e)
        {
            // Stack trace is printed only when info logging is off; the exception is rethrown so
            // the caller sees the failure.
            logger.trace("i: " + i + " j:" + j + " k: " + k);
            if (!logger.isInfoEnabled()) {
                e.printStackTrace();
            }
            throw e;
        }
        finally
        {   // clean up the files collected above
            // Runs on success and on failure, so files created for the connection are removed in
            // both cases.
            GenericJdbcConnector.clearFiles(filesToClear);
        }
    }
}
