/*
 * Carries a plug-in's answer to a PluginResultHandler: a Status plus either a message or a data
 * object, as no constructor sets both. The data constructor also sets dataType so a reader can
 * cast getData without its own instanceof: a JsonObject gives TYPE_JSON, anything else, null
 * included, gives TYPE_OBJECT.
 */
package com.s1.lib.plugin;

import com.google.gson.JsonObject;

/**
 * A plug-in's answer: a status with a message or with data.
 */
public class PluginResult {

    public enum Status {
        OK, ERROR, CANCEL, WAIT
    }

    public static final int TYPE_NONE = 0;
    public static final int TYPE_OBJECT = 1;
    /** The data is a JsonObject. */
    public static final int TYPE_JSON = 2;

    private final Status status;
    /**
     * Empty unless the message constructor sets it, so results made with only a status or with
     * data report "".
     */
    private String message = "";
    private Object data;
    private int dataType = TYPE_NONE;

    public PluginResult(Status status) {
        this.status = status;
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, Object data) {
        this.status = status;
        this.data = data;
        this.dataType = data instanceof JsonObject ? TYPE_JSON : TYPE_OBJECT;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public int getDataType() {
        return dataType;
    }
}
