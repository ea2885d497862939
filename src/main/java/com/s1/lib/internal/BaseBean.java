package com.s1.lib.internal;

import com.s1.json.core.JsonParser;

/**
 * The base of the SDK's beans: read from and written as JSON.
 */
public class BaseBean {

    @Override
    public String toString() {
        return new JsonParser().toJson(this);
    }
}
