// Stand-in for the GPUdb client API's table type: the columns of a table file of the stand-in
// server (see GPUdb).
package com.gpudb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Type
{
    private final List<Column> columns = new ArrayList<>();

    /**
     * Reads the columns of a table; a missing or unreadable table file is a GPUdbException.
     */
    public static Type fromTable(GPUdb gpudb, String tableName) throws GPUdbException
    {
        JsonNode table;
        try
        {
            table = new ObjectMapper().readTree(gpudb.tableFile(tableName).toFile());
        }
        catch (IOException e)
        {
            throw new GPUdbException("Table " + tableName + " could not be read: " + e.getMessage());
        }

        Type type = new Type();
        for (JsonNode column : table.get("columns"))
        {
            type.columns.add(new Column(column.get("name").asText(), Column.ColumnType.valueOf(column.get("type").asText()), column.path("nullable").asBoolean(false)));
        }
        return type;
    }

    public Column getColumn(int index)
    {
        return columns.get(index);
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public static class Column
    {
        /**
         * Each kind with the Java class that the stand-in stores for it: arrays as their JSON
         * text, vectors as floats.
         */
        public enum ColumnType
        {
            INTEGER(Integer.class), INT8(Integer.class), INT16(Integer.class), BOOLEAN(Integer.class),
            LONG(Long.class), TIMESTAMP(Long.class), FLOAT(Float.class), DOUBLE(Double.class),
            BYTES(ByteBuffer.class), WKB(ByteBuffer.class), ARRAY(String.class), VECTOR(float[].class),
            DATETIME(String.class), DATE(String.class), TIME(String.class), DECIMAL(String.class),
            ULONG(String.class), WKT(String.class), STRING(String.class);

            final Class<?> javaClass;

            ColumnType(Class<?> javaClass)
            {
                this.javaClass = javaClass;
            }
        }

        final String name;
        final ColumnType columnType;
        final boolean nullable;

        Column(String name, ColumnType columnType, boolean nullable)
        {
            this.name = name;
            this.columnType = columnType;
            this.nullable = nullable;
        }

        public ColumnType getColumnType()
        {
            return columnType;
        }

        public Class<?> getType()
        {
            return columnType.javaClass;
        }
    }
}
