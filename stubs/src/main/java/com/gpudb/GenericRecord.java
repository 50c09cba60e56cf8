// Stand-in for the GPUdb client API's record: one value per column of its type.
package com.gpudb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gpudb.util.json.JsonUtils;

import java.util.List;

public class GenericRecord
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Type type;
    final Object[] values;

    public GenericRecord(Type type)
    {
        this.type = type;
        this.values = new Object[type.getColumnCount()];
    }

    public Type getType()
    {
        return type;
    }

    public void put(int index, Object value)
    {
        values[index] = value;
    }

    /**
     * Stores an array as its JSON text.
     */
    public void putArray(int index, Object array) throws GPUdbException
    {
        try
        {
            values[index] = JsonUtils.toJsonString(array);
        }
        catch (Exception e)
        {
            throw new GPUdbException("Array value could not be stored: " + e.getMessage());
        }
    }

    /**
     * Stores a vector as floats: float[] as it is, Float[] element by element, and vector text
     * such as "[1,2]" parsed.
     */
    public void putVector(int index, Object vector) throws GPUdbException
    {
        if (vector instanceof float[])
        {
            values[index] = vector;
            return;
        }

        try
        {
            List<?> elements = (vector instanceof String) ? MAPPER.readValue((String) vector, List.class) : List.of((Float[]) vector);
            float[] floats = new float[elements.size()];
            for (int i = 0; i < floats.length; i++)
            {
                floats[i] = ((Number) elements.get(i)).floatValue();
            }
            values[index] = floats;
        }
        catch (Exception e)
        {
            throw new GPUdbException("Vector value could not be stored: " + e.getMessage());
        }
    }
}
