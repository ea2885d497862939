/*
 * Builds one sign-in call to the SDK server: the type picks the server path, addParam fills the
 * parameters, and execute hands both to RequestManager.request with TokenPair as the class that
 * the answer's "result" is read into. The callback then runs on a worker thread of the pool, not
 * on the caller's thread.
 */
package com.s1.lib.internal;

import java.util.HashMap;

/**
 * A sign-in request of the SDK: its type names the server call, and the answer is a token pair.
 */
public final class ApiRequest {

    public interface Callback {
        void onSuccess(String token_key, String token_secret);

        void onError(ServerError error);
    }

    public static final int TYPE_LEDOU_LOGIN = 0;
    public static final int TYPE_OPEN_ID_LOGIN = 14;

    private final int type;

    private final HashMap<String, Object> params = new HashMap<String, Object>();

    private Callback callback;

    ApiRequest(int type) {
        this.type = type;
    }

    /**
     * Any type but these two throws IllegalArgumentException, and since execute calls this first,
     * the throw happens on the caller's thread before anything is sent.
     */
    private static String pathOf(int type) {
        switch (type) {
            case TYPE_LEDOU_LOGIN:
                return "account/login";
            case TYPE_OPEN_ID_LOGIN:
                return "tencent/open_id_login";
            default:
                throw new IllegalArgumentException("unknown request type " + type);
        }
    }

    public void addParam(String name, Object value) {
        params.put(name, value);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Sends the request on the worker pool; the callback gets the token pair or the error.
     */
    public void execute() {
        // The type is also passed as the request's flags; an answer such as
        // {"result":{"token_key":"a","token_secret":"b"}} reaches onSuccess as ("a", "b").
        RequestManager.request("POST", pathOf(type), params, type, TokenPair.class, new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                TokenPair pair = (TokenPair) response;
                // With no callback set, the answer or error is dropped.
                if (callback != null) {
                    callback.onSuccess(pair.token_key, pair.token_secret);
                }
            }

            @Override
            public void onError(ServerError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    static final class TokenPair extends BaseBean {
        String token_key;
        String token_secret;
    }
}
