/*
 * Base for one-shot HTTP requests that run on a caller-supplied HttpClient with a timeout and
 * optional retries. On each attempt, execute gets a new request from the subclass's createRequest.
 * configure then schedules timeoutTask on a shared background handler and sets the proxy.
 * readResponse blocks in client.execute and records the status, stream, headers and content info.
 * timeoutTask and readResponse share the object's lock, so a late timeout cannot abort a request
 * whose answer is already recorded. Each attempt becomes a RequestResult that a RetryPolicy may
 * send back for another try.
 */
package com.s1.lib.request;

import android.net.Proxy;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.s1.lib.util.FileUtils;
import com.s1.lib.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;

public abstract class BaseRequest {

    private static final String LOG_TAG = BaseRequest.class.getSimpleName();

    private static final long DEFAULT_TIMEOUT = 30000;

    /**
     * One thread for all instances that runs only the timeout tasks; the HTTP call itself runs on
     * the thread that called execute.
     */
    private static Handler workerHandler;

    static {
        HandlerThread t = new HandlerThread("request_thread");
        t.start();
        workerHandler = new Handler(t.getLooper());
    }

    /**
     * inner request object. type may be {@link HttpUriRequest}, etc.
     */
    HttpUriRequest innerRequest;

    /**
     * This flag indicate that has timed out.
     */
    boolean timedOut;

    /**
     * Status code.
     */
    private int statusCode;

    /**
     * The response stream, could be {@link InputStream} or other subclass of {@link InputStream}.
     */
    private InputStream responseStream;

    /**
     * Http response headers.
     */
    private Header[] responseHeaders;

    /**
     * content type, MIME Type, e.g. `text/xml'.
     */
    private String contentType;

    /**
     * content length.
     */
    private long contentLength;

    /**
     * If true, this request has been executed. We only have to make one request on each object.
     */
    private boolean executed;

    /**
     * Aborting makes the blocked client.execute in readResponse throw, so execute reports the
     * attempt as failed with timedOut set.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            // under the lock that readResponse takes, and only while no answer has come.
            synchronized (BaseRequest.this) {
                if (responseStream == null) {
                    timedOut = true;
                    abort();
                }
            }
        }

    };

    /**
     * abort is best effort: an UnsupportedOperationException from the request is swallowed.
     */
    private void abort() {
        HttpUriRequest r = innerRequest;
        if (r != null) {
            try {
                r.abort();
            } catch (UnsupportedOperationException e) {
            }
        }
    }

    public final RequestResult execute(HttpClient client) {
        // A second call throws even if the first one failed; I/O errors inside are returned in the
        // result rather than thrown.
        if (executed) {
            throw new IllegalStateException("Request can only be made once.");
        }
        executed = true;

        RetryPolicy policy = getRetryPolicy();
        // With a policy, at most two retries, so three attempts. Trace: retries goes from 2 to 1
        // after the first attempt, 1 to 0 after the second, and 0 to -1 after the third, which
        // returns.
        int retries = (policy != null) ? 2 : 0;
        for (;;) {
            Exception error = null;

            // ignore timeout error from last request.
            timedOut = false;

            // Called on every attempt, so subclasses must build a new request each time.
            innerRequest = createRequest();
            if (innerRequest == null) {
                throw new IllegalArgumentException("getInnerRequest() returned null.");
            }

            boolean failed = false;
            try {
                configure(client, innerRequest);
                readResponse(client, innerRequest);
            } catch (Exception e) {
                if (DebugFlags.debug) {
                    e.printStackTrace();
                }
                failed = true;
                error = e;
                // no answer came to cancel this attempt's timeout.
                workerHandler.removeCallbacks(timeoutTask);
            }

            // Copies the current attempt's state; the stream is returned open and the caller owns
            // it.
            RequestResult result = new RequestResult();
            result.timedOut = timedOut;
            result.statusCode = statusCode;
            result.inputStream = responseStream;
            result.failed = failed;
            result.contentLength = contentLength;
            result.contentType = contentType;
            result.exception = error;
            result.requestInfo = getRequestInfo();
            result.headers = responseHeaders;

            if (policy == null) {
                // no retry.
                return result;
            }

            // The policy sees the whole result, including exception, timedOut and statusCode.
            if (!policy.shouldRetry(result)) {
                // should exit.
                return result;
            }

            if (--retries < 0) {
                return result;
            }

            // release this attempt's answer, so that the next one neither waits for its
            // connection nor reports it.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                }
            }
            // Reset so that a failing next attempt does not report this attempt's status or
            // headers.
            statusCode = 0;
            responseStream = null;
            responseHeaders = null;
            contentType = null;
            contentLength = 0;
        }
    }

    /**
     * In debug mode, logs the headers and the POST body first. A body whose declared length is at
     * most 2048 bytes, or unknown (-1), is read and URL-decoded for the log; a larger one only has
     * its length logged.
     */
    private void readResponse(HttpClient client, HttpUriRequest request) throws IOException {
        if (DebugFlags.debug) {
            StringBuilder builder = new StringBuilder();
            Header[] headers = request.getAllHeaders();
            if (headers != null) {
                for (Header h : headers) {
                    if (h != null) {
                        builder.append(h.getName() + ":" + h.getValue() + "\n");
                    }
                }

            }
            if (request instanceof HttpPost && ((HttpPost) request).getEntity() != null) {
                HttpEntity entity = ((HttpPost) request).getEntity();
                if (entity.getContentLength() <= 2048) {
                    String content = null;
                    try {
                        content = new String(FileUtils.readBytes(entity.getContent()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(content)) {
                        content = URLDecoder.decode(content);
                        builder.append("params:" + content + "\n");
                    }
                } else {
                    builder.append("post params length:" + entity.getContentLength());
                }
            }
            Logger.debug(LOG_TAG, getRequestInfo());
            Logger.debug(LOG_TAG, builder.toString());
        }
        // Blocks without holding the lock, so timeoutTask can take the lock and abort meanwhile.
        HttpResponse response = client.execute(request);
        synchronized (BaseRequest.this) {
            // If timedOut is already true, the task has run and there is nothing left to cancel.
            if (!timedOut) {
                workerHandler.removeCallbacks(timeoutTask);
            }

            StatusLine status = response.getStatusLine();
            if (status != null) {
                // Stored before the entity checks, so a failed result still carries the status
                // code.
                statusCode = status.getStatusCode();
            }

            // get content.
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new IOException("Entity null, no response got from server.");
            }

            // Setting responseStream under the lock tells any later run of timeoutTask that the
            // answer has come.
            responseStream = entity.getContent();
            if (responseStream == null) {
                throw new IOException("InputStream null, no response got from server.");
            }

            // response headers
            responseHeaders = response.getAllHeaders();

            Header ct = entity.getContentType();
            if (ct != null) {
                contentType = ct.getValue();
            }
            contentLength = entity.getContentLength();
        }
    }

    /**
     * How long in millis will the request take before it's considered timeout.
     */
    protected long getTimeout() {
        // A value of zero or less disables the timer, as configure only schedules positive
        // timeouts.
        return DEFAULT_TIMEOUT;
    }

    /**
     * Called before each attempt; the returned request is stored in {@link #innerRequest}.
     */
    protected abstract HttpUriRequest createRequest();

    /**
     * Set up a request. Called before this request will be executed.
     */
    protected void configure(HttpClient client, HttpUriRequest request) {
        // start timeout
        long timeout = getTimeout();
        // Overrides must call this method, or they lose the timeout and the proxy setup.
        if (timeout > 0) {
            workerHandler.postDelayed(timeoutTask, timeout);
        }

        HttpHost proxy = null;
        // Uses the system default proxy; with none, the parameter is removed, so a proxy left on a
        // shared client by an earlier request does not carry over.
        String proxyHost = Proxy.getDefaultHost();
        int proxyPort = Proxy.getDefaultPort();
        if (proxyHost != null) {
            proxy = new HttpHost(proxyHost, proxyPort);
        }
        if (proxy != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        } else {
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    protected RetryPolicy getRetryPolicy() {
        // Returning null means one attempt, with no retries.
        return null;
    }

    protected abstract String getServerUrl();

    public abstract String getRequestInfo();

    protected abstract String getUrl();

    protected abstract HashMap<String, ?> getParams();

    protected static String getCharset() {
        return "UTF-8";
    }

    protected abstract int getRequestType();

}
