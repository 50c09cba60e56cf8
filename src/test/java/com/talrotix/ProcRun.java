package com.talrotix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the proc as the host would: a store folder for the server, a control file for the
 * request, and the results read from what the proc prints.
 */
final class ProcRun
{
    static final ObjectMapper MAPPER = new ObjectMapper();

    private ProcRun()
    {
    }

    /** Writes the table file of the stand-in server; columns is the JSON array of its columns. */
    static void table(Path store, String name, String columns) throws Exception
    {
        Files.createDirectories(store);
        Files.writeString(store.resolve(name + ".json"), "{\"columns\": " + columns.replace('\'', '"') + ", \"records\": []}");
    }

    static JsonNode records(Path store, String name) throws Exception
    {
        return MAPPER.readTree(store.resolve(name + ".json").toFile()).get("records");
    }

    /**
     * Runs GenericJdbcConnector.main on params (a JSON object) and input data (a JSON array, or
     * null), with the server at store, and returns the printed results.
     */
    static JsonNode run(Path store, String params, String inputData) throws Exception
    {
        Path control = Files.createTempFile(store.getParent(), "control", ".json");
        Files.writeString(control, "{\"request_info\": {\"rank_number\": \"1\", \"tom_number\": \"2\", \"head_url\": \""
                + store + "\"}, \"params\": " + params + (inputData == null ? "" : ", \"input_data\": " + inputData) + "}");
        System.setProperty("proc.control.file", control.toString());

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            GenericJdbcConnector.main(new String[0]);
        }
        finally
        {
            System.setOut(stdout);
        }
        return MAPPER.readTree(printed.toString());
    }
}
