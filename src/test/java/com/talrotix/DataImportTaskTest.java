/*
 * Runs GenericJdbcConnector.main with no input data, so the import path runs, reading an in-memory
 * H2 source into target tables that ProcRun.table writes as JSON files under the store folder.
 * oneRowQuery builds a single-row SELECT together with a matching all-nullable target, and the
 * bad-row helpers set up a three-row source with one good row and two failing in different ways.
 * The tests cover conversion to each target column kind, bad rows with and without a bad-record
 * table and in abort mode, dry runs, batching with a smaller fetch size, conversion error
 * messages, and a column-count mismatch. The last test calls normalizeIntegralValue directly.
 */
package com.talrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.gpudb.GPUdbException;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataImportTaskTest
{
    static final String SOURCE = "jdbc:h2:mem:source";

    /** Each source value with the target column kind that converts it. */
    static final String[][] CONVERSIONS = {
        {"CAST(7.00 AS DECIMAL(5,2))", "INTEGER"}, {"TRUE", "INT16"}, {"CAST(9000000000 AS BIGINT)", "LONG"},
        {"CAST(1.5 AS REAL)", "FLOAT"}, {"CAST(2.25 AS DECIMAL(5,2))", "DOUBLE"}, {"FALSE", "BOOLEAN"},
        {"X'0102'", "BYTES"}, {"'x''ABCD'''", "BYTES"}, {"'0xFF'", "BYTES"}, {"'1.5'", "BYTES"},
        {"'POINT (1 2)'", "WKB"}, {"X'0101000000000000000000f03f0000000000000040'", "WKT"}, {"'POINT (3 4)'", "WKT"},
        {"TIMESTAMP '2024-01-02 03:04:05'", "TIMESTAMP"}, {"DATE '2024-01-02'", "TIMESTAMP"}, {"'1700000000000'", "TIMESTAMP"},
        {"TIMESTAMP '2024-01-02 03:04:05.5'", "DATETIME"}, {"DATE '2024-01-02'", "DATE"}, {"TIME '03:04:05'", "TIME"},
        {"CAST(12.50 AS DECIMAL(5,2))", "DECIMAL"}, {"CAST(42.0 AS DECIMAL(5,1))", "ULONG"}, {"ARRAY[1, 2]", "ARRAY"},
        {"ARRAY[CAST(1 AS REAL), 2.5]", "VECTOR"}, {"'[3, 4]'", "VECTOR"}, {"'text'", "STRING"}, {"CAST(NULL AS INT)", "STRING"},
        {"TRUE", "LONG"}, {"TRUE", "FLOAT"}, {"TRUE", "DOUBLE"}};

    @TempDir
    Path dir;
    Path store;
    Connection source;

    @BeforeEach
    void openSource() throws Exception
    {
        // The store lies inside the temp dir, and ProcRun.run writes its control file into that
        // parent folder.
        store = dir.resolve("store");
        // Held open so that the in-memory source lives while the proc runs.
        source = DriverManager.getConnection(SOURCE);
    }

    @AfterEach
    void dropSource() throws Exception
    {
        // Removes every table, so the next test's CREATE TABLE src cannot collide with one left
        // behind.
        source.createStatement().execute("DROP ALL OBJECTS");
        source.close();
    }

    void sql(String... statements) throws Exception
    {
        try (Statement statement = source.createStatement())
        {
            for (String s : statements)
            {
                statement.execute(s);
            }
        }
    }

    static String params(String query, String more)
    {
        // The target table is always named target; more must be empty or start with a comma.
        return "{\"jdbc_url\": \"" + SOURCE + "\", \"remote_query\": \"" + query + "\", \"table_name\": \"target\"" + more + "}";
    }

    /** Writes the target table for a one-row query of the given values, and returns the query. */
    String oneRowQuery(String[]... conversions) throws Exception
    {
        StringBuilder query = new StringBuilder("SELECT ");
        StringBuilder columns = new StringBuilder("[");
        for (int i = 0; i < conversions.length; i++)
        {
            String comma = i == 0 ? "" : ", ";
            query.append(comma).append(conversions[i][0]);
            // ProcRun.table turns the single quotes into double quotes; for example, {"TRUE",
            // "INT16"} gives "SELECT TRUE" and one nullable INT16 column c0.
            columns.append(comma).append("{'name': 'c").append(i).append("', 'type': '").append(conversions[i][1]).append("', 'nullable': true}");
        }
        // Rewrites the table file with no records, so each call starts from an empty target.
        ProcRun.table(store, "target", columns.append("]").toString());
        return query.toString();
    }

    @Test
    void importConvertsEachColumnByTargetType() throws Exception
    {
        // The SELECT has no FROM clause, which H2 answers with exactly one row.
        JsonNode result = ProcRun.run(store, params(oneRowQuery(CONVERSIONS), ""), null);

        assertEquals("{\"rows_inserted\":1,\"rows_skipped\":0,\"errors\":[]}", result.toString());
        // The expected TIMESTAMP values come from Timestamp.valueOf and Date.valueOf, which read
        // their text in the JVM's default time zone, so the expected milliseconds follow that
        // zone.
        assertEquals("[[7,1,9000000000,1.5,2.25,0,\"AQI=\",\"q80=\",\"/w==\",\"Dw==\",\"AAAAAAE/8AAAAAAAAEAAAAAAAAAA\",\"POINT (1 2)\",\"POINT (3 4)\","
                + Timestamp.valueOf("2024-01-02 03:04:05").getTime() + "," + Date.valueOf("2024-01-02").getTime() + ",1700000000000,"
                + "\"2024-01-02 03:04:05.5\",\"2024-01-02\",\"03:04:05\",\"12.50\",\"42\",\"[1,2]\",[1.0,2.5],[3.0,4.0],\"text\",null,1,1.0,1.0]]",
                ProcRun.records(store, "target").toString());
    }

    /** Three source rows: a good one, one whose "abc" fails conversion, one whose NULL the target refuses. */
    static final String[] BAD_ROW_SOURCE = {"CREATE TABLE src(n INT, a VARCHAR(5), b VARCHAR(5))",
        "INSERT INTO src VALUES (1, '1', 'x'), (2, 'abc', 'y'), (3, '3', NULL)"};

    /** Empty target and bad-record tables for BAD_ROW_SOURCE. */
    void badRowTables() throws Exception
    {
        ProcRun.table(store, "target", "[{'name': 'a', 'type': 'INTEGER'}, {'name': 'b', 'type': 'STRING'}]");
        // The columns follow the order of a bad record's fields; ProcRun always sends rank 1 and
        // tom 2.
        ProcRun.table(store, "bad", "[{'name': 'rank', 'type': 'INTEGER'}, {'name': 'tom', 'type': 'INTEGER'}, {'name': 'row', 'type': 'LONG'}, "
                + "{'name': 'n', 'type': 'INTEGER'}, {'name': 'table', 'type': 'STRING'}, {'name': 'query', 'type': 'STRING'}, "
                + "{'name': 'message', 'type': 'STRING'}, {'name': 'uuid', 'type': 'STRING'}, {'name': 'time', 'type': 'TIMESTAMP'}]");
    }

    @Test
    void importHandlesBadRows() throws Exception
    {
        sql(BAD_ROW_SOURCE);
        badRowTables();
        // Ordering by n fixes the positions: row 0 is good, row 1 holds "abc" for the INTEGER
        // column, and row 2 holds a NULL for the non-nullable STRING column.
        String query = "SELECT a, b FROM src ORDER BY n";
        long start = System.currentTimeMillis();

        // With a bad-record table: the row that fails conversion lands there, and the row that
        // the inserter refuses is counted when the errors are collected (every batch_size rows).
        JsonNode result = ProcRun.run(store, params(query, ", \"batch_size\": \"1\", \"bad_record_table_name\": \"bad\""), null);

        // Only one row reaches target, yet rows_inserted is 3: the count keeps the two skipped
        // rows in as well.
        assertEquals("{\"rows_inserted\":3,\"rows_skipped\":2,\"errors\":[]}", result.toString());
        assertEquals("[[1,\"x\"]]", ProcRun.records(store, "target").toString());
        JsonNode bad = ProcRun.records(store, "bad");
        assertEquals(1, bad.size());
        // The regex cuts off the trailing uuid and time so the rest compares exactly; the row
        // number 1 is the zero-based position of the "abc" row.
        assertEquals("[1,2,1,0,\"target\",\"Error encountered for row number 1 with query: " + query + "\",\"For input string: \\\"abc\\\"\"]",
                bad.get(0).toString().replaceAll(",\"[0-9a-f-]{36}\",[0-9]+]$", "]"));
        // Field 8 is the time column, which must not be earlier than the start of the run.
        assertTrue(bad.get(0).get(8).asLong() >= start);

        // Without one: the row is logged and skipped.
        badRowTables();
        result = ProcRun.run(store, params(query, ", \"batch_size\": \"1\""), null);
        assertEquals("{\"rows_inserted\":3,\"rows_skipped\":2,\"errors\":[]}", result.toString());
        assertEquals("[[1,\"x\"]]", ProcRun.records(store, "target").toString());

        // Abort mode: the first row that fails conversion, or that the inserter refuses, fails
        // the proc.
        assertThrows(NumberFormatException.class, () -> ProcRun.run(store, params(query, ", \"error_handling\": \"abort\""), null));
        // The WHERE clause leaves out the row that fails conversion, so this exception can only
        // come from the refused NULL; batch_size 1 makes the inserter flush, and record that
        // error, at that row's own insert.
        assertThrows(GPUdbException.class, () -> ProcRun.run(store,
                params("SELECT a, b FROM src WHERE n <> 2 ORDER BY n", ", \"error_handling\": \"abort\", \"batch_size\": \"1\""), null));
    }

    @Test
    void importDryRunConvertsAndInsertsNothing() throws Exception
    {
        sql(BAD_ROW_SOURCE);
        badRowTables();

        JsonNode result = ProcRun.run(store, params("SELECT a, b FROM src", ", \"dry_run\": \"true\", \"bad_record_table_name\": \"bad\""), null);

        // Only the conversion failure is skipped; the NULL row is not refused because nothing is
        // inserted, so target and bad both stay empty.
        assertEquals("{\"rows_inserted\":3,\"rows_skipped\":1,\"errors\":[]}", result.toString());
        assertEquals("[]", ProcRun.records(store, "target").toString());
        assertEquals("[]", ProcRun.records(store, "bad").toString());
    }

    @Test
    void importInBatchesInsertsEachRowOnce() throws Exception
    {
        ProcRun.table(store, "target", "[{'name': 'x', 'type': 'INTEGER'}]");

        // Five rows in batches of two leave a last batch of one, which is written by the flush in
        // main after the task returns.
        JsonNode result = ProcRun.run(store, params("SELECT X FROM SYSTEM_RANGE(1, 5)", ", \"batch_size\": \"2\", \"fetch_size\": \"1\""), null);

        assertEquals("{\"rows_inserted\":5,\"rows_skipped\":0,\"errors\":[]}", result.toString());
        assertEquals("[[1],[2],[3],[4],[5]]", ProcRun.records(store, "target").toString());
    }

    @Test
    void conversionFailuresRejectTheRow() throws Exception
    {
        // Each entry is a source expression, a target type and a fragment of the error message
        // that abort mode must surface.
        String[][] failures = {
            {"CAST(2.5 AS DECIMAL(3,1))", "INTEGER", "Rounding necessary"}, {"CAST(3000000000 AS BIGINT)", "INTEGER", "For input string"},
            {"CAST(-1 AS INT)", "ULONG", "Illegal leading minus sign"}, {"'x''ABC'''", "BYTES", "Odd number of characters"},
            {"'POINT (1'", "WKB", "Invalid WKT value"}, {"X'00'", "WKT", "Invalid WKB value"}, {"'not wkt'", "WKT", "Invalid WKT value"},
            {"'soon'", "TIMESTAMP", "For input string"}, {"ARRAY['a']", "VECTOR", "Unsupported vector element"}, {"'abc'", "DECIMAL", "Character a"}};

        for (String[] failure : failures)
        {
            String query = oneRowQuery(failure);
            // String.valueOf keeps the check from failing on an exception that has no message.
            Exception e = assertThrows(Exception.class, () -> ProcRun.run(store, params(query, ", \"error_handling\": \"abort\""), null));
            assertTrue(String.valueOf(e.getMessage()).contains(failure[2]), failure[1] + ": " + e);
        }

        // The source and target column counts must match.
        String query = oneRowQuery(failures[0]).replace("SELECT ", "SELECT 1, ");
        Exception e = assertThrows(RuntimeException.class, () -> ProcRun.run(store, params(query, ""), null));
        assertEquals("Source(2) and Target(1) columns list sizes do not match", e.getMessage());
    }

    @Test
    void normalizeIntegralValueGivesPlainIntegerTextOrNull()
    {
        assertEquals("42", GenericJdbcConnector.normalizeIntegralValue("42"));
        assertEquals("42", GenericJdbcConnector.normalizeIntegralValue("42.0"));
        assertEquals("42", GenericJdbcConnector.normalizeIntegralValue("4.2E+1"));
        // A value past the range of a long still comes out whole, since the text goes through
        // BigInteger.
        assertEquals("18446744073709551615", GenericJdbcConnector.normalizeIntegralValue("18446744073709551615.00"));
        // Not integral, so the exact conversion fails and null is returned.
        assertNull(GenericJdbcConnector.normalizeIntegralValue("4.5"));
        assertNull(GenericJdbcConnector.normalizeIntegralValue("abc"));
    }
}
