/*
 * Converts objects to and from JSON with one shared Jackson mapper. It wraps Jackson's checked
 * IOException in IllegalArgumentException, so callers need no try block.
 */
package com.vmops.utils;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes objects as JSON and reads them back.
 */
public final class JSONUtils {

    /**
     * A configured ObjectMapper is thread-safe, so one static instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSONUtils() {
    }

    public static String toJSONString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJSONString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
