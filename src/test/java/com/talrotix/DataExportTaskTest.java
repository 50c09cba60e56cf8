/*
 * Runs GenericJdbcConnector.main through ProcRun with an input table, so the export path runs,
 * against an in-memory H2 target that a test connection keeps alive and empties after each test.
 * The params and inputData helpers build the request JSON, and rows reads target rows back as
 * pipe-joined text for exact comparison. The tests check how each input column kind is bound, that
 * a batch the target refuses is rolled back while the others commit, and that a driver jar from
 * the file store is loaded and its temporary copy removed. The last test calls countApplied
 * directly on update-count arrays.
 */
package com.talrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataExportTaskTest
{
    /**
     * A named in-memory H2 database, so the proc's own connection to this URL reaches the tables
     * the test creates.
     */
    static final String TARGET = "jdbc:h2:mem:target";

    @TempDir
    Path dir;
    /**
     * A subfolder of the temp dir; ProcRun.run puts its control file in the parent folder, so that
     * file never lands among the table files.
     */
    Path store;
    Connection target;

    @BeforeEach
    void openTarget() throws Exception
    {
        store = dir.resolve("store");
        // Held open so that the in-memory target lives while the proc runs.
        target = DriverManager.getConnection(TARGET);
    }

    @AfterEach
    void dropTarget() throws Exception
    {
        // Removes every table, so the next test's CREATE TABLE dst cannot collide with one left
        // behind.
        target.createStatement().execute("DROP ALL OBJECTS");
        target.close();
    }

    /** The rows of a target query, a line each, bytes in hex. */
    List<String> rows(String query) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (Statement statement = target.createStatement(); ResultSet rs = statement.executeQuery(query))
        {
            while (rs.next())
            {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    Object value = rs.getObject(i);
                    // Byte arrays are shown as hex and all else through getString; a SQL NULL
                    // comes back as a null String, which StringBuilder appends as the text "null".
                    row.append(i == 1 ? "" : "|").append(value instanceof byte[] ? Hex.encodeHexString((byte[]) value) : rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static String params(String insert, String more)
    {
        // The insert text is pasted into a JSON string unescaped, so it must hold no double quotes
        // or backslashes, and more must be empty or start with a comma; for example,
        // params("INSERT INTO dst VALUES (?)", ", \"batch_size\": \"2\"") adds "batch_size": "2"
        // after remote_query.
        return "{\"jdbc_url\": \"" + TARGET + "\", \"remote_query\": \"" + insert + "\"" + more + "}";
    }

    /** One input table; each column is {type, values} with the values as JSON. */
    static String inputData(String[]... columns)
    {
        StringBuilder json = new StringBuilder("[{\"name\": \"source\", \"columns\": [");
        for (int i = 0; i < columns.length; i++)
        {
            // Columns are named c0, c1 and so on from their position; the values text goes in raw,
            // so it must already be a JSON array.
            json.append(i == 0 ? "" : ", ").append("{\"name\": \"c").append(i).append("\", \"type\": \"").append(columns[i][0])
                .append("\", \"values\": ").append(columns[i][1]).append("}");
        }
        return json.append("]}]").toString();
    }

    @Test
    void exportBindsEachInputColumnKind() throws Exception
    {
        // Twenty-one target columns, in the same order as the 21 input columns and the 21
        // placeholders below.
        target.createStatement().execute("CREATE TABLE dst(b BOOLEAN, y VARBINARY, c CHAR(4), s VARCHAR, d DATE, dt TIMESTAMP, t TIME, "
                + "de DECIMAL(10,2), db DOUBLE PRECISION, f REAL, i INT, i8 TINYINT, i16 SMALLINT, l BIGINT, ts BIGINT, "
                + "j VARCHAR, ip VARCHAR, u UUID, ul DECIMAL(20), v VARCHAR, a VARCHAR)");
        String input = inputData(new String[] {"BOOLEAN", "[true, null]"}, new String[] {"BYTES", "[\"AQI=\", null]"},
                new String[] {"CHAR4", "[\"abcd\", null]"}, new String[] {"STRING", "[\"text\", null]"},
                new String[] {"DATE", "[\"2024-01-02\", null]"}, new String[] {"DATETIME", "[\"2024-01-02 03:04:05.5\", null]"},
                new String[] {"TIME", "[\"03:04:05\", null]"}, new String[] {"DECIMAL", "[\"12.50\", null]"},
                new String[] {"DOUBLE", "[2.25, null]"}, new String[] {"FLOAT", "[1.5, null]"}, new String[] {"INT", "[7, null]"},
                new String[] {"INT8", "[-8, null]"}, new String[] {"INT16", "[300, null]"}, new String[] {"LONG", "[9000000000, null]"},
                new String[] {"TIMESTAMP", "[1700000000000, null]"}, new String[] {"JSON", "[\"{\\\"k\\\": 1}\", null]"},
                new String[] {"IPV4", "[\"10.0.0.1\", null]"}, new String[] {"UUID", "[\"123e4567-e89b-12d3-a456-426614174000\", null]"},
                new String[] {"ULONG", "[\"18446744073709551615\", null]"}, new String[] {"VECTOR", "[[1, 2.5], null]"},
                new String[] {"ARRAY", "[\"[1,2]\", null]"});

        JsonNode result = ProcRun.run(store, params("INSERT INTO dst VALUES (" + "?, ".repeat(20) + "?)", ""), input);

        assertEquals("{\"rows_inserted\":2,\"rows_skipped\":0,\"errors\":[]}", result.toString());
        // Each input column holds one value and one null, so the table gets a full row and an
        // all-null row; NULLS LAST on i puts the full row first.
        assertEquals(List.of("TRUE|0102|abcd|text|2024-01-02|2024-01-02 03:04:05.5|03:04:05|12.50|2.25|1.5|7|-8|300|9000000000|1700000000000|"
                + "{\"k\": 1}|10.0.0.1|123e4567-e89b-12d3-a456-426614174000|18446744073709551615|[1.0, 2.5]|[1,2]",
                "null|".repeat(20) + "null"), rows("SELECT * FROM dst ORDER BY i NULLS LAST"));
    }

    @Test
    void exportCommitsEachBatchAndCountsRefusedOnes() throws Exception
    {
        target.createStatement().execute("CREATE TABLE dst(id INT PRIMARY KEY)");

        // The second batch repeats a key: the target refuses it and the batch is rolled back,
        // while the batches before and after it are committed.
        JsonNode result = ProcRun.run(store, params("INSERT INTO dst VALUES (?)", ", \"batch_size\": \"2\""),
                inputData(new String[] {"INT", "[1, 2, 2, 3, 4]"}));

        // With batch_size 2 the batches are {1,2}, {2,3} and {4}: the middle one breaks the key,
        // so 1, 2 and 4 are inserted, 2 and 3 are skipped, and a single error is reported.
        assertEquals(3, result.get("rows_inserted").asLong());
        assertEquals(2, result.get("rows_skipped").asLong());
        assertEquals(1, result.get("errors").size());
        assertTrue(result.get("errors").get(0).asText().contains("Unique index or primary key violation"), result.toString());
        assertEquals(List.of("1", "2", "4"), rows("SELECT id FROM dst ORDER BY id"));
    }

    static List<Path> driverCopies() throws Exception
    {
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir"))))
        {
            // Matches the jdbc-driver prefix that createJdbcConnection gives its temporary jar.
            return files.filter(f -> f.getFileName().toString().startsWith("jdbc-driver")).collect(Collectors.toList());
        }
    }

    @Test
    void driverFromFileStoreIsUsedAndItsCopyRemoved() throws Exception
    {
        target.createStatement().execute("CREATE TABLE dst(id INT)");
        Files.createDirectories(store.resolve("files"));
        // Copies the jar or folder that holds org.h2.Driver into the store's files folder, where
        // downloadFile resolves the name h2.jar.
        Files.copy(Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()), store.resolve("files/h2.jar"));
        // Taken before any run, so that the final comparison shows no run, failed or not, leaves a
        // driver copy behind.
        List<Path> before = driverCopies();
        String driver = ", \"jdbc_driver_class_name\": \"org.h2.Driver\", \"jdbc_driver_jar_path\": ";
        String input = inputData(new String[] {"INT", "[1]"});

        JsonNode result = ProcRun.run(store, params("INSERT INTO dst VALUES (?)", driver + "\"h2.jar\""), input);

        assertEquals("{\"rows_inserted\":1,\"rows_skipped\":0,\"errors\":[]}", result.toString());
        assertEquals(List.of("1"), rows("SELECT id FROM dst"));
        // An import through the same driver removes its copy too.
        ProcRun.table(store, "target", "[{'name': 'id', 'type': 'INTEGER'}]");
        // No input data is given, so this run takes the import path and reads dst into the store
        // table target.
        ProcRun.run(store, "{\"jdbc_url\": \"" + TARGET + "\", \"remote_query\": \"SELECT id FROM dst\", \"table_name\": \"target\"" + driver + "\"h2.jar\"}", null);
        assertEquals("[[1]]", ProcRun.records(store, "target").toString());

        // A missing jar or driver class fails the proc with the download's or the loading's exception.
        assertThrows(NoSuchFileException.class, () -> ProcRun.run(store, params("INSERT INTO dst VALUES (?)", driver + "\"none.jar\""), input));
        // Here the download succeeds and only the class lookup in the jar fails, after the copy is
        // already listed for removal.
        assertThrows(ClassNotFoundException.class, () -> ProcRun.run(store,
                params("INSERT INTO dst VALUES (?)", driver.replace("org.h2.Driver", "org.h2.None") + "\"h2.jar\""), input));
        assertEquals(before, driverCopies());
    }

    @Test
    void countAppliedJudgesTheUpdateCounts()
    {
        // One count per record: each record alone.
        assertEquals(3, DataExportTask.countApplied(new int[] {1, 1, Statement.EXECUTE_FAILED, 1}, 4, false));
        // SUCCESS_NO_INFO counts as applied, so of {SUCCESS_NO_INFO, EXECUTE_FAILED, 1} over three
        // records, two count.
        assertEquals(2, DataExportTask.countApplied(new int[] {Statement.SUCCESS_NO_INFO, Statement.EXECUTE_FAILED, 1}, 3, false));
        // Fewer counts than records from a BatchUpdateException: the unreported ones are not applied.
        assertEquals(2, DataExportTask.countApplied(new int[] {1, 1}, 4, true));
        // Fewer counts than records from executeBatch: rows per count, never more than the batch.
        assertEquals(3, DataExportTask.countApplied(new int[] {3}, 4, false));
        // A single count of 9 for a batch of 4 is capped at the batch size, giving 4.
        assertEquals(4, DataExportTask.countApplied(new int[] {9}, 4, false));
        assertEquals(4, DataExportTask.countApplied(new int[] {Statement.SUCCESS_NO_INFO}, 4, false));
        // No counts at all means no record is counted as applied.
        assertEquals(0, DataExportTask.countApplied(null, 4, false));
    }
}
