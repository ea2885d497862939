package com.s1.lib.internal;

import com.google.gson.JsonObject;
import com.s1.json.core.JsonParser;
import com.s1.lib.request.RequestResult;
import com.s1.lib.util.FileUtils;

/**
 * Reads a request's answer. A good answer is {"result": ...}; parse gives its "result" as the
 * class asked for, or the whole body's text for a null class. Anything else gives a ServerError.
 */
public final class ResponseParser {

    private final RequestResult result;

    public ResponseParser(RequestResult result) {
        this.result = result;
    }

    public Object parse(Class<?> cls) {
        if (result.failed || result.inputStream == null) {
            String reason = result.timedOut ? "timed out" : String.valueOf(result.exception);
            return new ServerError(ServerError.NO_ANSWER, "no answer: " + reason);
        }
        String body;
        try {
            body = new String(FileUtils.readBytes(result.inputStream), "UTF-8");
        } catch (Exception e) {
            return new ServerError(ServerError.NO_ANSWER, "no answer: " + e);
        }
        JsonParser parser = new JsonParser();
        try {
            if (result.statusCode != 200) {
                ServerError error = parser.fromJson(body, ServerError.class);
                if (error != null && error.err_msg != null) {
                    return error;
                }
            } else if (cls == null) {
                return body;
            } else {
                return parser.fromJson(parser.fromJson(body, JsonObject.class).get("result").toString(), cls);
            }
        } catch (Exception e) {
            // not JSON: falls to the error below
        }
        return new ServerError(result.statusCode, "bad answer " + result.statusCode + ": " + body);
    }
}
