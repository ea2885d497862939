package com.s1.lib.internal;

/**
 * An error answer of the SDK server, {"err_code":..., "err_msg":...}, or a request that got no
 * answer (NO_ANSWER).
 */
public class ServerError extends BaseBean {

    public static final int NO_ANSWER = -1;

    public int err_code;

    public String err_msg;

    public ServerError() {
    }

    public ServerError(int code, String message) {
        err_code = code;
        err_msg = message;
    }

    @Override
    public String toString() {
        return err_msg;
    }
}
