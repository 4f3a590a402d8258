package com.pririvia.sdk;

import com.google.gson.Gson;

/**
 * Gson parsing for the SDK's stored records.
 */
public class JsonUtils {

    public static <T> T fromJson(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
