package com.s1.lib.internal;

import android.content.Context;

import com.s1.lib.config.ServerConfig;
import com.s1.lib.request.RequestResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Sends the SDK's requests to its server, ServerConfig.serviceUrl plus the call's path, each signed
 * by getAuthorization. The flags are the caller's kind of request and are kept with it.
 */
public final class RequestManager {

    private static final long DEFAULT_TIMEOUT = 30000L;

    /**
     * Runs on the caller's thread and gives the raw result.
     */
    public static RequestResult requestSync(String method, String path, HashMap<String, ?> params, int flags) {
        return send(method, path, params, flags, null, null, DEFAULT_TIMEOUT);
    }

    /**
     * Runs on the caller's thread and gives the answer's "result" as cls (the body's text for a
     * null cls), or a ServerError.
     */
    public static Object requestSync(String method, String path, HashMap<String, ?> params, int flags, Class<?> cls,
            long timeout) {
        return new ResponseParser(send(method, path, params, flags, null, null, timeout)).parse(cls);
    }

    /**
     * As requestSync, but an error answer gives RequestResult.ERROR and no answer
     * RequestResult.FAILED.
     */
    public static Object request(String method, String path, HashMap<String, ?> params, int flags, Class<?> cls) {
        Object response = requestSync(method, path, params, flags, cls, DEFAULT_TIMEOUT);
        if (response instanceof ServerError) {
            return ((ServerError) response).err_code == ServerError.NO_ANSWER ? RequestResult.FAILED : RequestResult.ERROR;
        }
        return response;
    }

    /**
     * Runs on the worker pool and gives the answer to the callback.
     */
    public static void request(final String method, final String path, final HashMap<String, ?> params,
            final int flags, final Class<?> cls, final RequestCallback callback) {
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                deliver(requestSync(method, path, params, flags, cls, DEFAULT_TIMEOUT), callback);
            }
        });
    }

    /**
     * POSTs the body as it is, with the params in the query string, on the caller's thread.
     */
    public static void requestRaw(String contentType, byte[] body, String path, int flags,
            HashMap<String, ?> params, RequestCallback callback) {
        RequestResult result = send("POST", path, params, flags, contentType, body, DEFAULT_TIMEOUT);
        deliver(new ResponseParser(result).parse(null), callback);
    }

    private static void deliver(Object response, RequestCallback callback) {
        if (callback == null) {
            return;
        }
        if (response instanceof ServerError) {
            callback.onError((ServerError) response);
        } else {
            callback.onSuccess(response);
        }
    }

    private static RequestResult send(String method, String path, HashMap<String, ?> params, int flags,
            String contentType, byte[] body, long timeout) {
        String url = ServerConfig.serviceUrl + path;
        HttpManager.RequestBuilder builder = new HttpManager.RequestBuilder();
        builder.setMethod(method);
        builder.setUrl(url);
        builder.setTimeout(timeout);
        builder.setType(flags);
        builder.setParams(params);
        if (body != null) {
            builder.setBody(contentType, body);
        }
        builder.addHeader("Authorization", getAuthorization(method, url));
        return builder.build().execute(HttpManager.getHttpClient());
    }

    public static ApiRequest createRequest(Context context, int type) {
        return new ApiRequest(type);
    }

    /**
     * The app key, the session's token, and the HMAC-SHA1 of "METHOD&url" keyed with the app
     * secret and the token secret joined by '&'.
     */
    public static String getAuthorization(String method, String url) {
        ConfigManager config = ConfigManager.getInstance();
        SessionStore session = SessionStore.getInstance();
        String token = session.getString("access_token");
        String tokenSecret = session.getString("token_secret");
        String key = config.getString("consumer_secret") + "&" + (tokenSecret == null ? "" : tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sign = Base64.encodeBase64String(mac.doFinal((method + "&" + url).getBytes(StandardCharsets.UTF_8)));
            return "Skynet app_key=\"" + config.getString("consumer_key") + "\", token=\"" + (token == null ? "" : token)
                    + "\", sign=\"" + sign + "\"";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
