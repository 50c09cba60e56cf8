// Stand-in for the GPUdb server's proc API: reads the proc's request and input table from the
// JSON control file named by the system property proc.control.file, and prints the proc's
// results on standard output as one JSON object on complete().
package com.talrotix;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds one InputTable per entry of the control file's input_data array, and each column keeps
 * its JSON values node so that every typed getter reads the row straight from it. Request info and
 * params are converted again to string maps on each call. The results map keeps insertion order
 * for the single JSON line that complete() prints.
 */
public class ProcData
{
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<Map<String, String>>() {};

    private final JsonNode control;
    private final InputDataSet inputData = new InputDataSet();
    private final Map<String, Object> results = new LinkedHashMap<>();

    private ProcData(JsonNode control)
    {
        this.control = control;
        for (JsonNode table : control.path("input_data"))
        {
            InputTable inputTable = new InputTable();
            for (JsonNode column : table.get("columns"))
            {
                inputTable.columns.add(new InputColumn(ColumnType.valueOf(column.get("type").asText()), column.get("values")));
            }
            inputData.tables.add(inputTable);
        }
    }

    public static ProcData get() throws IOException
    {
        return new ProcData(MAPPER.readTree(new File(System.getProperty("proc.control.file"))));
    }

    public Map<String, String> getRequestInfo()
    {
        return MAPPER.convertValue(control.get("request_info"), STRING_MAP);
    }

    public Map<String, String> getParams()
    {
        return MAPPER.convertValue(control.get("params"), STRING_MAP);
    }

    public InputDataSet getInputData()
    {
        return inputData;
    }

    public Map<String, Object> getResults()
    {
        return results;
    }

    public void complete() throws IOException
    {
        System.out.println(MAPPER.writeValueAsString(results));
    }

    public enum ColumnType
    {
        BOOLEAN, BYTES, CHAR1, CHAR2, CHAR4, CHAR8, CHAR16, CHAR32, CHAR64, CHAR128, CHAR256, DATE,
        DATETIME, DECIMAL, DECIMAL12, DOUBLE, FLOAT, INT, INT8, INT16, LONG, TIMESTAMP, JSON, STRING,
        ARRAY, TIME, IPV4, UUID, ULONG, VECTOR
    }

    public static class InputDataSet
    {
        private final List<InputTable> tables = new ArrayList<>();

        public int getTableCount()
        {
            return tables.size();
        }

        public InputTable getTable(int index)
        {
            return tables.get(index);
        }
    }

    public static class InputTable
    {
        private final List<InputColumn> columns = new ArrayList<>();

        public long getSize()
        {
            return columns.isEmpty() ? 0 : columns.get(0).values.size();
        }

        public List<InputColumn> getColumns()
        {
            return columns;
        }
    }

    /**
     * One column's values as JSON: BYTES as base64 text, VECTOR as an array of numbers; dates,
     * times, UUIDs, IPv4, decimals and big integers as text; null for SQL NULL.
     */
    public static class InputColumn
    {
        private final ColumnType type;
        private final JsonNode values;

        InputColumn(ColumnType type, JsonNode values)
        {
            this.type = type;
            this.values = values;
        }

        private JsonNode value(long row)
        {
            return values.get((int) row);
        }

        public ColumnType getType()
        {
            return type;
        }

        public boolean isNull(long row)
        {
            return value(row).isNull();
        }

        public boolean getBoolean(long row)
        {
            return value(row).asBoolean();
        }

        /**
         * BYTES decode from base64; a VECTOR is handed out as native-order 4-byte floats.
         */
        public byte[] getVarBytes(long row)
        {
            if (type != ColumnType.VECTOR)
            {
                return Base64.getDecoder().decode(value(row).asText());
            }

            ByteBuffer buffer = ByteBuffer.allocate(4 * value(row).size()).order(ByteOrder.nativeOrder());
            for (JsonNode element : value(row))
            {
                buffer.putFloat(element.floatValue());
            }
            return buffer.array();
        }

        public String getChar(long row)
        {
            return value(row).asText();
        }

        public String getVarString(long row)
        {
            return value(row).asText();
        }

        public String toString(long row)
        {
            return value(row).asText();
        }

        public BigDecimal getBigDecimal(long row)
        {
            return new BigDecimal(value(row).asText());
        }

        public BigInteger getBigInteger(long row)
        {
            return new BigInteger(value(row).asText());
        }

        public UUID getUUID(long row)
        {
            return UUID.fromString(value(row).asText());
        }

        public double getDouble(long row)
        {
            return value(row).doubleValue();
        }

        public float getFloat(long row)
        {
            return value(row).floatValue();
        }

        public int getInt(long row)
        {
            return value(row).intValue();
        }

        public byte getByte(long row)
        {
            return (byte) value(row).intValue();
        }

        public short getShort(long row)
        {
            return value(row).shortValue();
        }

        public long getLong(long row)
        {
            return value(row).longValue();
        }
    }
}
