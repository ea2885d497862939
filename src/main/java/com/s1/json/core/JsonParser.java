package com.s1.json.core;

import com.google.gson.Gson;

/**
 * JSON to beans and back, over Gson.
 */
public class JsonParser {

    private static final Gson GSON = new Gson();

    public <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public String toJson(Object object) {
        return GSON.toJson(object);
    }
}
