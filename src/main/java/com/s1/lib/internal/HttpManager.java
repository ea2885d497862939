/*
 * Keeps one lazily made Apache HttpClient with a pooling connection manager for every caller, and
 * turns a RequestBuilder's settings into a BaseRequest. build wraps the builder itself, so the
 * Request reads the builder's fields only when BaseRequest asks for them, and later setter calls
 * on that builder change what is sent.
 */
package com.s1.lib.internal;

import android.net.Uri;

import com.s1.lib.request.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * The HTTP client that all SDK requests share, and the builder of those requests.
 */
public final class HttpManager {

    private static HttpClient client;

    /**
     * synchronized so that two first callers cannot each make a client; every later call gets the
     * same instance.
     */
    public static synchronized HttpClient getHttpClient() {
        if (client == null) {
            client = new DefaultHttpClient(new PoolingClientConnectionManager());
        }
        return client;
    }

    public static final class RequestBuilder {
        private String method = "GET";
        private String url;
        private long timeout = 30000L;
        private int type;
        private final ArrayList<Header> headers = new ArrayList<Header>();
        /**
         * Never null, since setParams keeps this empty default when given null.
         */
        private HashMap<String, ?> params = new HashMap<String, Object>();
        private String contentType;
        private byte[] body;

        public void setMethod(String method) {
            this.method = method;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        /**
         * The caller's kind of request, kept with it.
         */
        public void setType(int type) {
            this.type = type;
        }

        public void addHeader(String name, String value) {
            headers.add(new BasicHeader(name, value));
        }

        /**
         * Sent in the query string, or as the form of a POST that has no body of its own.
         */
        public void setParams(HashMap<String, ?> params) {
            if (params != null) {
                this.params = params;
            }
        }

        public void setBody(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        public BaseRequest build() {
            return new Request(this);
        }
    }

    private static final class Request extends BaseRequest {
        private final RequestBuilder builder;

        Request(RequestBuilder builder) {
            this.builder = builder;
        }

        @Override
        protected HttpUriRequest createRequest() {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, ?> entry : builder.params.entrySet()) {
                // Each value is sent as its String.valueOf text, so a null value goes out as
                // "null" and a number such as 14 as "14".
                pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
            String url = builder.url;
            String urlWithQuery = pairs.isEmpty() ? url
                    : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, getCharset());
            HttpUriRequest request;
            // Any method but POST, case ignored, is built as a GET with the params only in the
            // query string.
            if (!"POST".equalsIgnoreCase(builder.method)) {
                request = new HttpGet(urlWithQuery);
            } else if (builder.body != null) {
                // A POST with a body keeps the params in the query string and sends the bytes
                // under the given content type.
                HttpPost post = new HttpPost(urlWithQuery);
                post.setEntity(new ByteArrayEntity(builder.body, ContentType.create(builder.contentType)));
                request = post;
            } else {
                // Without a body the POST uses the bare URL and sends the params as a UTF-8 form
                // instead, so they are not sent twice.
                HttpPost post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
                request = post;
            }
            for (Header header : builder.headers) {
                request.addHeader(header);
            }
            return request;
        }

        @Override
        protected long getTimeout() {
            return builder.timeout;
        }

        @Override
        protected String getServerUrl() {
            Uri uri = Uri.parse(builder.url);
            return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/";
        }

        @Override
        public String getRequestInfo() {
            return builder.method + " " + builder.url;
        }

        @Override
        protected String getUrl() {
            return builder.url;
        }

        @Override
        protected HashMap<String, ?> getParams() {
            return builder.params;
        }

        @Override
        protected int getRequestType() {
            return builder.type;
        }
    }
}
