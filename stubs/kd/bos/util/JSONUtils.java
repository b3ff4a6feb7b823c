package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

/**
 * Stand-in for the platform's JSON helpers, on Jackson.
 */
public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * With ignoreUnknownFields, fields that the class lacks pass; without it, they fail.
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknownFields) throws IOException {
        ObjectReader reader = MAPPER.readerFor(clazz);
        return (ignoreUnknownFields ? reader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES) : reader).readValue(json);
    }
}
