/*
 * Copies the rows returned by one or more JDBC SELECT queries into a target table, running as a
 * Callable task that returns a TaskResult. call() runs each query on a connection created just for
 * it and walks the forward-only result set. It converts each row into a GenericRecord with
 * insertRecord and passes full batches to the supplied bulkInserter. A row that fails conversion
 * is either rethrown in abort mode, written to a bad-record table through a second inserter, or
 * only logged. insertRecord relies on arrayValues and toVectorValue to unwrap SQL arrays and turn
 * numeric arrays into float vectors. Row totals, skipped totals and start and end times come back
 * in the TaskResult.
 */
package com.talrotix;

import com.gpudb.BulkInserter;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.gpudb.GenericRecord;
import com.gpudb.Type;
import com.gpudb.util.json.JsonUtils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Holds one worker's settings; the constructor only stores them, and all reading and inserting
 * happens when call() runs.
 */
public class DataImportTask implements Callable<DataImportTask.TaskResult>
{
    /**
     * Run one after another by call(), each on a fresh JDBC connection.
     */
    List<String> queries;
    /**
     * Number of converted records gathered before they go to bulkInserter, and also the row
     * interval at which bulkInserter errors are polled; call() takes rowCnt modulo this value, so
     * it must be non-zero.
     */
    int batchSize;
    int fetchSize;
    String typeId;
    /**
     * When true, rows are still read, converted and counted, but none are sent to bulkInserter,
     * the column-count check is skipped and no bad records are written.
     */
    boolean isDryRun = false;
    /**
     * When true, the first conversion failure or reported bulk insert error ends the task with an
     * exception instead of skipping the row.
     */
    boolean abortMode = false;
    Logger logger;
    String targetTableName;
    String badRecordTableName;
    GPUdb gpudbConn;
    /**
     * Reassigned for each query in call() and closed in that query's finally block, so no
     * connection stays open between queries.
     */
    java.sql.Connection jdbcConn;
    /**
     * Field i - 1 of this type receives JDBC column i, so its column order must follow the query's
     * select list.
     */
    Type targetTableType;
    /**
     * insertBadRecord fills fields 0 through 8 of this type by position.
     */
    Type badRecordType;
    /**
     * Passed to GenericJdbcConnector.createJdbcConnection for every query; its "uuid" entry is
     * written into each bad record.
     */
    Map<String, String> requestParams;
    BulkInserter<GenericRecord> bulkInserter;
    BulkInserter<GenericRecord> badRecordBulkInserter;
    /**
     * rankNumber and tomNumber appear in trace logs and fill the first two bad-record fields.
     */
    int rankNumber;
    int tomNumber;
    /**
     * Set from the constructor's query_id argument and handed back as TaskResult.query_id.
     */
    int threadId;

    /**
     * Stores the arguments only; no connection is opened and no query runs until call().
     */
    DataImportTask(Logger logger, GPUdb gpudbConn, int rankNumber, int tomNumber, List<String> queries, int query_id, Type targetTableType, Type badRecordType, int fetchSize, int batchSize, String typeId, String targetTableName, String badRecordTableName, boolean isDryRun, boolean abortMode, BulkInserter<GenericRecord> bulkInserter, BulkInserter<GenericRecord> badRecordBulkInserter, Map<String, String> requestParams)
    {
        this.queries = queries;
        this.threadId = query_id;
        this.batchSize = batchSize;
        this.fetchSize = fetchSize;
        this.isDryRun = isDryRun;
        this.abortMode = abortMode;
        this.typeId = typeId;
        this.logger = logger;
        this.targetTableName = targetTableName;
        this.badRecordTableName = badRecordTableName;

        this.requestParams = requestParams;
        this.gpudbConn = gpudbConn;
        this.targetTableType = targetTableType;
        this.badRecordType = badRecordType;
        this.bulkInserter = bulkInserter;
        this.badRecordBulkInserter = badRecordBulkInserter;
        this.rankNumber = rankNumber;
        this.tomNumber = tomNumber;
    }

    /**
     * Method that inserts records inside the current result set cursor position into the incoming generic record object
     */
    private void insertRecord(ResultSet rs, GenericRecord record, String productName) throws Exception
    {
        // JDBC columns are 1-based and record fields 0-based, so result column i fills record
        // field i - 1.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        {
            // The target column type, not the JDBC type, selects the conversion branch below.
            Type.Column.ColumnType ct = record.getType().getColumn(i - 1).getColumnType();
            Object x = rs.getObject(i);
            Object newX = null;
            boolean valueInserted = false;

            // SQL NULL goes straight into the field, so none of the conversions or the getObject
            // fallback after the switch run for it.
            if (x == null)
            {
                record.put(i - 1, null);
                continue;
            }

            switch (ct)
            {
                // Small integer and boolean targets are all stored as Integer. A BigDecimal must
                // be a whole number within int range, so 3.5 or 3000000000 throws
                // ArithmeticException. Booleans become 1 or 0, and any other value is parsed from
                // its text, so "42" gives 42.
                case INTEGER:
                case INT8:
                case INT16:
                case BOOLEAN:

                    if (x instanceof BigDecimal)
                    {
                        newX = ((BigDecimal) x).intValueExact();
                    }
                    else if (x instanceof Boolean)
                    {
                        newX = (Boolean) x ? 1 : 0;
                    }
                    else
                    {
                        newX = Integer.parseInt(x.toString());
                    }
                    break;
                case LONG:

                    // Same rules as the integer branch, widened to long; a BigDecimal outside long
                    // range throws ArithmeticException.
                    if (x instanceof BigDecimal)
                    {
                        newX = ((BigDecimal) x).longValueExact();
                    }
                    else if (x instanceof Boolean)
                    {
                        newX = (Boolean) x ? 1L : 0L;
                    }
                    else
                    {
                        newX = Long.parseLong(x.toString());
                    }
                    break;
                case FLOAT:

                    // A BigDecimal is rounded to the nearest float without a range error, while
                    // text such as "1.5" is parsed.
                    if (x instanceof BigDecimal)
                    {
                        newX = ((BigDecimal) x).floatValue();
                    }
                    else if (x instanceof Boolean)
                    {
                        newX = (Boolean) x ? 1f : 0f;
                    }
                    else
                    {
                        newX = Float.parseFloat(x.toString());
                    }
                    break;
                case DOUBLE:

                    if (x instanceof BigDecimal)
                    {
                        newX = ((BigDecimal) x).doubleValue();
                    }
                    else if (x instanceof Boolean)
                    {
                        newX = (Boolean) x ? 1d : 0d;
                    }
                    else
                    {
                        newX = Double.parseDouble(x.toString());
                    }
                    break;
                // putArray is used only when unwrapping yields a Java array. Otherwise
                // valueInserted stays false and newX stays null, so the value is read again after
                // the switch through getObject with the column's Java class.
                case ARRAY:
                {
                    Object values = arrayValues(rs, i, x);

                    if (values.getClass().isArray())
                    {
                        record.putArray(i - 1, values);
                        valueInserted = true;
                    }
                    break;
                }
                case VECTOR:
                {
                    Object values = arrayValues(rs, i, x);

                    // A Java array or a string is accepted; toVectorValue passes strings and float
                    // arrays through and copies other numeric arrays into float[].
                    if (values.getClass().isArray() || values instanceof String)
                    {
                        record.putVector(i - 1, toVectorValue(values));
                        valueInserted = true;
                    }
                    break;
                }
                case BYTES:
                case WKB:

                    // The first matching source form fills buff, in this order: binary JDBC types,
                    // BLOB, ByteBuffer, BigDecimal, WKT text for a WKB column, then any other
                    // string.
                    byte[] buff = null;

                    if ((rs.getMetaData().getColumnType(i) == Types.BINARY) || (rs.getMetaData().getColumnType(i) == Types.VARBINARY))
                    {
                        buff = rs.getBytes(i);
                    }
                    else if (rs.getMetaData().getColumnType(i) == Types.BLOB)
                    {
                        // Blob positions start at 1, and the length is cast to int, so the whole
                        // BLOB is read into one array.
                        int blobLength = (int) rs.getBlob(i).length();
                        buff = rs.getBlob(i).getBytes(1, blobLength);
                    }
                    else if (x instanceof ByteBuffer)
                    {
                        // duplicate() gives an independent position, so reading into buff leaves
                        // the driver's buffer position unchanged.
                        ByteBuffer buffer = ((ByteBuffer) x).duplicate();
                        buff = new byte[buffer.remaining()];
                        buffer.get(buff);
                    }
                    else if (x instanceof BigDecimal)
                    {
                        // Any fraction is dropped and the integer part is written as big-endian
                        // two's-complement bytes, so 255 gives the two bytes 0x00 0xFF.
                        buff = ((BigDecimal) x).toBigInteger().toByteArray();
                    } // for wkb conversion
                    else if (ct == Type.Column.ColumnType.WKB && x instanceof String)
                    {//run WKT to WKB
                        try
                        {
                            // create a geometry from a WKT description
                            Geometry geom = new WKTReader().read((String) x);

                            // create a WKB binary representation of the geometry
                            buff = new org.locationtech.jts.io.WKBWriter().write(geom);
                        }
                        catch (ParseException e)
                        {
                            throw new RuntimeException("Invalid WKT value, WKT parse failed with error:" + e.getMessage());
                        }
                    }
                    else if (x instanceof String)
                    {

                        // For x'ABCD' the text between the quotes is decoded, dropping the last
                        // character; for 0xABCD the text after the prefix is decoded. Either must
                        // hold an even number of hex digits, or decodeHex throws and the row is
                        // treated as bad.
                        if (((String) x).toLowerCase().startsWith("x'"))
                        {
                            // Hex
                            buff = Hex.decodeHex(((String) x).substring(2, ((String) x).length() - 1));
                        }
                        else if (((String) x).toLowerCase().startsWith("0x"))
                        {
                            // Hex
                            buff = Hex.decodeHex(((String) x).substring(2));
                        }
                        else if (NumberUtils.isParsable((String) x))
                        {
                            // Only the digits are kept, not the scale: "12.5" has unscaled value
                            // 125, which becomes the single byte 0x7D.
                            BigDecimal bd = new BigDecimal((String) x);
                            buff = bd.unscaledValue().toByteArray();
                        }
                        else
                        {
                            // Any other text is stored as its bytes in the platform default
                            // charset.
                            buff = ((String) x).getBytes();
                        }
                    }

                    // If no source form matched, newX stays null and the getObject fallback after
                    // the switch handles the value.
                    if (buff != null)
                    {
                        newX = ByteBuffer.wrap(buff);
                    }

                    break;
                case TIMESTAMP:

                    // Stored as epoch milliseconds: a Timestamp or Date gives getTime(), a Long
                    // passes through, and any other value is read again through the driver's typed
                    // getters.
                    if (x instanceof java.sql.Timestamp)
                    {
                        newX = ((java.sql.Timestamp) x).getTime();
                    }
                    else if (x instanceof java.sql.Date)
                    {
                        newX = ((java.sql.Date) x).getTime();
                    }
                    else if (x instanceof Long)
                    {
                        newX = x;
                    }
                    else
                    {
                        // Check if the column is a date
                        java.util.Date d = null;

                        // Try retrieving the value as a Timestamp first since DATETIME and TIMESTAMP (w/o fraction) are both
                        // converted to Timestamp.  If d is still null afterwards, check if it's a DATE.  The timestamp is checked
                        // first since a DATETIME/TIMESTAMP value can be returned as a DATE, but the time gets lost.
                        try
                        {
                            d = rs.getTimestamp(i);
                        }
                        catch (Exception e)
                        {
                            logger.trace("getTimestamp failed for column " + i + ": " + e.getMessage());
                        }

                        if (d == null)
                        {
                            try
                            {
                                d = rs.getDate(i);
                            }
                            catch (Exception e)
                            {
                                logger.trace("getDate failed for column " + i + ": " + e.getMessage());
                            }
                        }

                        // If neither getter produced a value, the raw text must itself be a long
                        // such as "1000"; otherwise NumberFormatException makes the row a bad
                        // record.
                        newX = d != null ? d.getTime() : Long.parseLong(String.valueOf(x));
                    }

                    break;

                case DATETIME:
                    // DATETIME, DATE and TIME use the driver's typed getters and their toString
                    // forms: yyyy-mm-dd hh:mm:ss.fffffffff for Timestamp, yyyy-mm-dd for Date and
                    // hh:mm:ss for Time.
                    newX = rs.getTimestamp(i).toString();
                    break;

                case DATE:
                    newX = rs.getDate(i).toString();
                    break;

                case TIME:
                    newX = rs.getTime(i).toString();
                    break;

                case DECIMAL:

                    // Passing the text through BigDecimal checks that it is a number before
                    // storing it as text, so "1.50" stays "1.50" and "abc" throws
                    // NumberFormatException.
                    newX = new BigDecimal(String.valueOf(x));
                    newX = String.valueOf(newX);
                    break;

                case ULONG:
                    String unsignedText = null;

                    // Floating values skip normalizeIntegralValue and use their own text, and a
                    // null result from normalization also falls back to the raw text.
                    if (!(x instanceof Double || x instanceof Float))
                    {
                        unsignedText = GenericJdbcConnector.normalizeIntegralValue(String.valueOf(x));
                    }

                    if (unsignedText == null)
                    {
                        unsignedText = String.valueOf(x);
                    }

                    // parseUnsignedLong takes values from 0 to 18446744073709551615 and rejects a
                    // minus sign or a decimal point; turning the value back into text stores its
                    // plain decimal form.
                    long parsed = Long.parseUnsignedLong(unsignedText);
                    newX = Long.toUnsignedString(parsed);
                    break;

                case WKT:
                    // Binary sources (byte[], ByteBuffer, Blob, or a binary JDBC type) are read as
                    // WKB and stored as WKT text.
                    byte[] wkb = null;
                    int sourceType = rs.getMetaData().getColumnType(i);

                    if (x instanceof byte[])
                    {
                        wkb = (byte[]) x;
                    }
                    else if (x instanceof ByteBuffer)
                    {
                        ByteBuffer buffer = ((ByteBuffer) x).duplicate();
                        wkb = new byte[buffer.remaining()];
                        buffer.get(wkb);
                    }
                    else if (x instanceof java.sql.Blob)
                    {
                        java.sql.Blob blob = (java.sql.Blob)x;
                        wkb = blob.getBytes(1, (int) blob.length());
                    }
                    else if (sourceType == Types.BINARY || sourceType == Types.VARBINARY || sourceType == Types.LONGVARBINARY)
                    {
                        wkb = rs.getBytes(i);
                    }

                    if (wkb != null)
                    {
                        //run WKB to WKT
                        try
                        {
                            org.locationtech.jts.io.WKBReader reader = new org.locationtech.jts.io.WKBReader();
                            Geometry geom = reader.read(wkb);
                            newX = geom.toText();

                        }
                        catch (ParseException e)
                        {
                            throw new RuntimeException("Invalid WKB value, WKB parse failed with error: " + e.getMessage());
                        }
                    }// check for postgres geometry values given as hex-encoded WKB
                    else if (rs.getMetaData().getColumnTypeName(i).equalsIgnoreCase("geometry") && productName.equalsIgnoreCase("PostgreSQL"))
                    {
                        try
                        {
                            logger.debug("entered geometry conversion");
                            org.locationtech.jts.io.WKBReader reader = new org.locationtech.jts.io.WKBReader();
                            byte[] wkbBytes = org.locationtech.jts.io.WKBReader.hexToBytes(x.toString());
                            Geometry geom = reader.read(wkbBytes);
                            newX = geom.toText();

                        }
                        catch (ParseException e)
                        {
                            throw new RuntimeException("Invalid geometry type value, geometry data parse failed with error: " + e.getMessage());
                        }
                    }

                    // Validate string values, or values that could not be converted above, as WKT
                    if (x instanceof String || newX == null)
                    {
                        WKTReader wktReader = new WKTReader();

                        try
                        {
                            wktReader.read(x.toString());
                            newX = x;

                        }
                        catch (Exception e)
                        {
                            throw new RuntimeException("Invalid WKT value, WKT parse failed with error:" + e.getMessage());

                        }
                    }
                    break;

                default:
                {
                    // Other target types are stored as text: Java arrays other than byte[] are
                    // written as JSON through JsonUtils, and every other value goes through
                    // String.valueOf.
                    Object values = arrayValues(rs, i, x);

                    if (values.getClass().isArray() && !(values instanceof byte[]))
                    {
                        newX = JsonUtils.toJsonString(values);
                    }
                    else
                    {
                        newX = String.valueOf(x);
                    }
                    break;
                }
            }

            if (!valueInserted)
            {
                // Any branch that left newX null hands conversion to the driver, asking getObject
                // for the target column's Java class.
                if (newX == null)
                {
                    Class clazz = record.getType().getColumn(i -1).getType();
                    newX = rs.getObject(i, clazz);
                }

                record.put(i - 1, newX);
            }
        }


    }

    /**
     * Returns the Java array behind a SQL array value, or sourceValue when there is none. An
     * ARRAY-typed column is read again with getArray, and sourceValue is returned when the driver
     * gives null; for other column types a java.sql.Array value is unwrapped directly.
     */
    private static Object arrayValues(ResultSet rs, int column, Object sourceValue) throws SQLException
    {
        if (rs.getMetaData().getColumnType(column) == Types.ARRAY)
        {
            Array sqlArray = rs.getArray(column);
            return ((sqlArray == null) || (sqlArray.getArray() == null)) ? sourceValue : sqlArray.getArray();
        }

        if (sourceValue instanceof Array)
        {

            return ((Array) sourceValue).getArray();

        }

        return sourceValue;
    }

    /**
     * Callers pass only a string or a Java array. Strings and float arrays are returned as they
     * are, and any other array is copied element by element through reflection, so int[]{1, 2}
     * becomes float[]{1f, 2f}. A null or non-numeric element throws, which makes the row a bad
     * record.
     */
    private static Object toVectorValue(Object values)
    {
        if (values instanceof String || values instanceof float[] || values instanceof Float[])
        {
            return values;
        }

        int length = java.lang.reflect.Array.getLength(values);
        float[] vector = new float[length];

        for (int i = 0; i < length; ++i)
        {
            Object element = java.lang.reflect.Array.get(values, i);

            if (!(element instanceof Number))
            {
                throw new RuntimeException("Unsupported vector element: " + element);
            }

            vector[i] = ((Number) element).floatValue();
        }

        return vector;
    }

    /**
     * Helper function to insert a bad record in to the table specified.
     */
    private void insertBadRecord(Type badRecordType, int rankNumber, int tomNumber, int rowCnt, String targetTableName, String query, String errorMessage, String randomUUID, BulkInserter<GenericRecord> badRecordBulkInserter) throws Exception
    {
        logger.debug("Entering preparing bad record insertion: ");
        // Fields are set by position and must follow badRecordType: rankNumber, tomNumber, row
        // index as long, a fixed 0, target table name, a context message with the query, the error
        // text, the request uuid and the current epoch milliseconds.
        GenericRecord record = new GenericRecord(badRecordType);
        record.put(0, rankNumber);
        record.put(1, tomNumber);
        // call() increments rowCnt only after conversion, so this is the zero-based index of the
        // failing row within its query.
        record.put(2, (long) rowCnt);
        record.put(3, 0);
        record.put(4, targetTableName);
        record.put(5, "Error encountered for row number " + rowCnt + " with query: " + query);
        record.put(6, errorMessage);
        record.put(7, randomUUID);
        record.put(8, System.currentTimeMillis());
        badRecordBulkInserter.insert(record);
    }

    /**
     * Queries run strictly in order. An exception in any query ends the loop and propagates, so
     * later queries do not run and no TaskResult is returned.
     */
    @Override
    public TaskResult call() throws Exception
    {
        long totalRowCnt = 0;
        long totalBadRecordCnt = 0;
        int queryId = 0;
        long startTimestamp = System.currentTimeMillis();
        String productName = "";

        for (String query : queries)
        {
            String randomUUID = requestParams.get("uuid");

            logger.trace("Executing query " + query + " at rank: " + rankNumber + " and tom: " + tomNumber);
            Statement selectStmt = null;
            ResultSet rs = null;
            // Collects local files created while opening the connection; the finally block removes
            // them once the connection is closed.
            List<String> filesToClear = new ArrayList<>();

            try
            {
                // Create JDBC connection
                // Each query opens its own connection, and the finally block closes it.
                jdbcConn = GenericJdbcConnector.createJdbcConnection(gpudbConn, requestParams, filesToClear);

                try
                {
                    // With auto-commit off, some drivers, such as PostgreSQL's, honor the fetch
                    // size by streaming through a cursor; if this fails the query still runs, with
                    // a warning.
                    jdbcConn.setAutoCommit(false);
                }
                catch (Exception e)
                {
                    logger.warn("Disabling auto-commit failed with error: " + e.getMessage() + ", using autocommit for query");
                }

                try
                {
                    jdbcConn.setReadOnly(true);
                }
                catch (Exception e)
                {
                    logger.warn("Enabling read only mode failed with error: " + e.getMessage());
                }

                // Get the database product name
                productName = jdbcConn.getMetaData().getDatabaseProductName();

                // Create select statement
                selectStmt = jdbcConn.createStatement();
                // Forward-only fetching with fetchSize fits the single pass made over the result
                // set below.
                selectStmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                selectStmt.setFetchSize(fetchSize);

                // Create result set handle to get the records
                rs = selectStmt.executeQuery(query);

                // rowCnt counts every row read, including rows that fail conversion; badRecordCnt
                // counts conversion failures plus reported bulk insert errors.
                int rowCnt = 0;
                int badRecordCnt = 0;

                // This first next() both detects an empty result and moves to row one, which is
                // why the loop below is a do-while.
                if (!rs.next())
                {
                    logger.warn("Result set is empty");
                }
                else
                {
                    // Checked only once a first row exists, and skipped in dry run because no
                    // records are sent.
                    if ((!isDryRun) && (rs.getMetaData().getColumnCount() != targetTableType.getColumnCount()))
                    {
                        throw new RuntimeException("Source(" + rs.getMetaData().getColumnCount() + ") and Target(" + targetTableType.getColumnCount() + ") columns list sizes do not match");
                    }

                    // Reused for the whole query and cleared after each hand-off to bulkInserter.
                    List<GenericRecord> currentBatchRecords = new ArrayList<>();

                    do
                    {
                        try
                        {
                            // Create a new generic record for filling in the values
                            // from the current result set row
                            GenericRecord record = new GenericRecord(targetTableType);

                            // Convert the one result set row to generic record
                            insertRecord(rs, record, productName);

                            // Only add to bulk inserter when not in dry run mode
                            if (!isDryRun)
                                currentBatchRecords.add(record);
                        }
                        catch (Exception e)
                        {
                            // Re-throw the exception if aborting, or insert the bad record info into the
                            // bad record table if configured
                            if (abortMode)
                            {
                                // The exception leaves the row loop, passes through the query's
                                // outer catch and ends the task.
                                throw e;
                            }
                            else if ((badRecordTableName != null && !badRecordTableName.isEmpty()) && !isDryRun)
                            {
                                // A failure while writing the bad record is only logged, so the
                                // import goes on with the next row.
                                try
                                {
                                    insertBadRecord(badRecordType, rankNumber, tomNumber, rowCnt, targetTableName, query, e.getMessage(), randomUUID, badRecordBulkInserter);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    logger.warn("Error encountered while inserting bad record: " + ex.getMessage());
                                }
                            }
                            else
                            {
                                // Without a bad-record table, only the first 100 failures of a
                                // query are logged, which keeps log volume bounded.
                                if (badRecordCnt < 100)
                                {
                                    logger.warn("Record insertion failed with error : " + e.getMessage());

                                    if (badRecordCnt == 1)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Counted on every path that does not abort, including dry run.
                            badRecordCnt++;
                        }

                        rowCnt++;

                        // Only converted records join the batch, so when some rows fail, a batch
                        // fills after more than batchSize rows.
                        if (currentBatchRecords.size() == batchSize)
                        {
                            // Add the current set to the bulk inserter object
                            bulkInserter.insert(currentBatchRecords);
                            currentBatchRecords.clear();
                        }

                        // Errors are polled every batchSize rows read, for example after rows
                        // 1000, 2000 and so on when batchSize is 1000. rowCnt includes failed
                        // rows, so these polls need not line up with the flushes above.
                        if ((rowCnt % batchSize == 0) && !isDryRun)
                        {
                            List<BulkInserter.InsertException> errors = bulkInserter.getErrors();
                            int error_index = 0;
                            logger.debug("Size of bulk inserter errors: " + errors.size());

                            for (BulkInserter.InsertException error : errors)
                            {
                                // The limit of 100 warnings is shared with conversion failures by
                                // adding badRecordCnt to this error's position in the list.
                                if ((badRecordCnt + error_index) < 100)
                                    logger.warn("Skipping a record due to error: " + error.getMessage());

                                if (abortMode)
                                {
                                    throw new GPUdbException("Skipping a record due to error: " + error.getMessage());

                                }

                                error_index++;
                            }

                            // Every reported error adds to the query's skipped count.
                            badRecordCnt += errors.size();
                        }
                    }
                    while (rs.next());

                    // Insert any remaining records, if any
                    if (currentBatchRecords != null)
                    {
                        // Sends the final partial batch; with batchSize 1000 and 2500 converted
                        // rows, the last 500 go here.
                        if (!currentBatchRecords.isEmpty())
                        {
                            // Insert the remaining records into the target table
                            bulkInserter.insert(currentBatchRecords);
                            currentBatchRecords.clear();
                        }
                    }
                } // end if-else

                // Totals grow only when a query finishes without an exception.
                totalRowCnt += rowCnt;
                totalBadRecordCnt += badRecordCnt;

            }
            catch (Exception e)
            {
                // Stack traces are printed only at debug level; the exception is rethrown either
                // way.
                if (logger.isDebugEnabled())
                {
                    e.printStackTrace();
                }

                // Rethrow the exception here
                throw e;
            }
            finally
            {
                // Clean up jdbc handles
                try { if (rs != null) rs.close(); } catch (Exception e) { logger.error("Error while closing jdbc resultset handle: " + e.getMessage()); }
                // Each handle closes in its own try, so a failure on one still lets the rest
                // close, with the connection last; the files are cleared only after that.
                try { if (selectStmt != null) selectStmt.close(); } catch (Exception e) { logger.error("Error while closing jdbc statement handle: " + e.getMessage()); }
                try { if (jdbcConn != null) jdbcConn.close(); } catch (Exception e) { logger.error("Error while closing jdbc connection handle: " + e.getMessage()); }
                // A driver jar downloaded for the connection is removed too.
                GenericJdbcConnector.clearFiles(filesToClear);
            }

            queryId++;
        } // end for queries

        long endTimestamp = System.currentTimeMillis();

        // Start and end are epoch milliseconds around the whole call(), and the errors list is
        // passed empty.
        return new TaskResult(threadId, startTimestamp, endTimestamp, totalRowCnt, totalBadRecordCnt, new ArrayList<>());
    }

    /**
     * Holds one task's outcome; its package-private fields are set only by the constructor.
     */
    public static final class TaskResult
    {
        /**
         * call() fills rowsInserted with its total row count and rowsSkipped with its bad-record
         * count.
         */
        long rowsInserted;
        long rowsSkipped;
        int query_id;
        long startTimestamp;
        long endTimestamp;
        List<String> errors;

        TaskResult(int query_id, long startTimestamp, long endTimestamp, long rowsInserted, long rowsSkipped, List<String> errors)
        {
            this.query_id = query_id;
            this.rowsInserted = rowsInserted;
            this.rowsSkipped = rowsSkipped;
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
            this.errors = errors;
        }
    }
}
