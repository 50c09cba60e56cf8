// Stand-in for the GPUdb client API's bulk inserter: queues records and appends every full
// batch to the table file of the stand-in server (see GPUdb).
package com.gpudb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BulkInserter<T>
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File tableFile;
    private final Type type;
    private final int batchSize;
    private final List<T> queue = new ArrayList<>();
    private final List<InsertException> errors = new ArrayList<>();

    public BulkInserter(GPUdb gpudb, String tableName, Type type, int batchSize, Map<String, String> options)
    {
        this.tableFile = gpudb.tableFile(tableName).toFile();
        this.type = type;
        this.batchSize = batchSize;
    }

    public void insert(T record) throws InsertException
    {
        queue.add(record);
        if (queue.size() >= batchSize)
        {
            flush();
        }
    }

    public void insert(List<T> records) throws InsertException
    {
        for (T record : records)
        {
            insert(record);
        }
    }

    /**
     * Appends the queued records to the table file. A record with a null in a non-nullable
     * column, or a value that does not fit its column, is not stored and becomes an error.
     */
    public void flush() throws InsertException
    {
        try
        {
            ObjectNode table = (ObjectNode) MAPPER.readTree(tableFile);
            ArrayNode rows = table.withArray("records");

            for (T queued : queue)
            {
                GenericRecord record = (GenericRecord) queued;
                String error = null;

                for (int i = 0; (i < record.values.length) && (error == null); i++)
                {
                    Type.Column column = type.getColumn(i);
                    Object value = record.values[i];
                    boolean numeric = Number.class.isAssignableFrom(column.getType());

                    if (value == null ? !column.nullable : !(column.getType().isInstance(value) || (numeric && value instanceof Number)))
                    {
                        error = "Invalid value " + value + " for column " + column.name;
                    }
                }

                if (error == null)
                {
                    rows.add(MAPPER.valueToTree(record.values));
                }
                else
                {
                    errors.add(new InsertException(error));
                }
            }

            queue.clear();
            MAPPER.writeValue(tableFile, table);
        }
        catch (IOException e)
        {
            throw new InsertException("Writing table file " + tableFile + " failed: " + e.getMessage());
        }
    }

    /**
     * Returns the errors collected since the last call.
     */
    public List<InsertException> getErrors()
    {
        List<InsertException> collected = new ArrayList<>(errors);
        errors.clear();
        return collected;
    }

    public static class InsertException extends GPUdbException
    {
        public InsertException(String message)
        {
            super(message);
        }
    }
}
