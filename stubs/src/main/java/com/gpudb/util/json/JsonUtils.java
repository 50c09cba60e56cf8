// Stand-in for the GPUdb client API's JSON helper; hands on to Jackson.
package com.gpudb.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils()
    {
    }

    public static String toJsonString(Object value) throws JsonProcessingException
    {
        return MAPPER.writeValueAsString(value);
    }
}
