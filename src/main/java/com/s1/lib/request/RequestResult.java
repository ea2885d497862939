package com.s1.lib.request;

import java.io.InputStream;

import org.apache.http.Header;

/**
 * What BaseRequest.execute got: the answer's status, headers and stream, or the failure.
 */
public class RequestResult {

    /** Stands for an error answer of the server. */
    public static final RequestResult ERROR = new RequestResult();

    /** Stands for no answer. */
    public static final RequestResult FAILED = new RequestResult();

    public boolean timedOut;
    public int statusCode;
    public InputStream inputStream;
    public boolean failed;
    public long contentLength;
    public String contentType;
    public Exception exception;
    public String requestInfo;
    public Header[] headers;
}
