package com.talrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataImportTaskTest
{
    static final String SOURCE = "jdbc:h2:mem:source";

    @TempDir
    Path dir;
    Path store;
    Connection source;

    @BeforeEach
    void openSource() throws Exception
    {
        store = dir.resolve("store");
        // Held open so that the in-memory source lives while the proc runs.
        source = DriverManager.getConnection(SOURCE);
    }

    @AfterEach
    void dropSource() throws Exception
    {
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
        return "{\"jdbc_url\": \"" + SOURCE + "\", \"remote_query\": \"" + query + "\", \"table_name\": \"target\"" + more + "}";
    }

    @Test
    void importsQueryRowsIntoTable() throws Exception
    {
        sql("CREATE TABLE src(id INT, name VARCHAR(10))", "INSERT INTO src VALUES (1, 'a'), (2, NULL)");
        ProcRun.table(store, "target", "[{'name': 'id', 'type': 'INTEGER'}, {'name': 'name', 'type': 'STRING', 'nullable': true}]");

        JsonNode result = ProcRun.run(store, params("SELECT * FROM src ORDER BY id", ""), null);

        assertEquals("{\"rows_inserted\":2,\"rows_skipped\":0,\"errors\":[]}", result.toString());
        assertEquals("[[1,\"a\"],[2,null]]", ProcRun.records(store, "target").toString());
    }
}
