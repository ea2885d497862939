/*
 * Runs the SDK's request path against the test server, and each test restarts the SDK first. It
 * covers RequestManager's synchronous calls for a known and an unknown call, a raw HttpManager
 * request that nothing answers, and BaseRequest's retry. The retry test runs its request on a
 * worker thread while TestSdk.await keeps the main looper moving. It checks that each attempt gets
 * its own timeout and that a pooled connection comes back for the next attempt.
 */
package com.s1.lib.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedex.core.Request;
import com.s1.lib.request.BaseRequest;
import com.s1.lib.request.RequestResult;
import com.s1.lib.request.RetryPolicy;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void requestThroughBaseRequestGetsTheServersResult() {
        TestSdk.start();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", "event");
        // This form gives the raw RequestResult, so the status is checked before ResponseParser
        // turns the body into a Request.Result.
        RequestResult result = RequestManager.requestSync("POST", "track", params, 0);
        assertEquals(200, result.statusCode);
        Request.Result parsed = (Request.Result) new ResponseParser(result).parse(Request.Result.class);
        assertEquals(0, parsed.code);
    }

    @Test
    public void errorAnswerIsParsedIntoServerError() {
        TestSdk.start();
        // The six-argument form gives a parsed answer, here a ServerError with the server's 404
        // and message; request, asked for the same call, gives RequestResult.ERROR.
        Object answer = RequestManager.requestSync("GET", "no/such/call", null, 0, null, 5000);
        ServerError error = (ServerError) answer;
        assertEquals(404, error.err_code);
        assertEquals("no such call: no/such/call", error.toString());
        assertEquals(RequestResult.ERROR, RequestManager.request("GET", "no/such/call", null, 0, null));
    }

    @Test
    public void noAnswerIsAServerErrorToo() {
        TestSdk.start();
        HttpManager.RequestBuilder builder = new HttpManager.RequestBuilder();
        // Nothing is expected to listen on loopback port 1, so the connection is refused, the
        // result is marked failed and parse(null) gives a ServerError with NO_ANSWER.
        builder.setUrl("http://127.0.0.1:1/track");
        RequestResult result = builder.build().execute(HttpManager.getHttpClient());
        assertTrue(result.failed);
        ServerError error = (ServerError) new ResponseParser(result).parse(null);
        assertEquals(ServerError.NO_ANSWER, error.err_code);
    }

    /** Tries the first URL, then once more the second. */
    private static final class TwoAttempts extends BaseRequest {
        private final String[] urls;
        private final long[] timeouts;
        /**
         * Starts at -1 so that the first createRequest makes it 0; the other overrides index the
         * arrays with it, so each attempt must call createRequest first, or index -1 throws.
         */
        private int attempt = -1;

        TwoAttempts(String first, long firstTimeout, String second, long secondTimeout) {
            urls = new String[] {first, second};
            timeouts = new long[] {firstTimeout, secondTimeout};
        }

        @Override
        protected HttpUriRequest createRequest() {
            return new HttpGet(urls[++attempt]);
        }

        @Override
        protected long getTimeout() {
            return timeouts[attempt];
        }

        @Override
        protected RetryPolicy getRetryPolicy() {
            // Asks for a retry after attempt 0 alone, so two array slots are enough.
            return result -> attempt == 0;
        }

        @Override
        protected String getServerUrl() {
            return urls[attempt];
        }

        @Override
        public String getRequestInfo() {
            return "GET " + urls[attempt];
        }

        @Override
        protected String getUrl() {
            return urls[attempt];
        }

        @Override
        protected HashMap<String, ?> getParams() {
            return null;
        }

        @Override
        protected int getRequestType() {
            return 0;
        }
    }

    /** Runs the request on another thread while the main looper lets time pass for its timeouts. */
    private static RequestResult execute(BaseRequest request, HttpClient client) throws Exception {
        // TestSdk.await fails the test after ten seconds; result.get rethrows an exception from
        // execute wrapped in an ExecutionException.
        Future<RequestResult> result = Executors.newSingleThreadExecutor().submit(() -> request.execute(client));
        TestSdk.await(result::isDone);
        return result.get();
    }

    @Test
    public void retryStartsAfreshAfterAFailedOrAnAnsweredAttempt() throws Exception {
        TestSdk.start();
        // Port 0 lets the system pick a free port; each answer is held back one second, which is
        // longer than a 200 ms timeout and shorter than 2000 or 8000 ms.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("no".getBytes());
            exchange.close();
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        try {
            // the refused attempt's timeout must not cut the slow one short
            RequestResult result = execute(new TwoAttempts("http://127.0.0.1:1/", 200, url, 8000), HttpManager.getHttpClient());
            assertFalse(result.failed);
            assertEquals(500, result.statusCode);

            // the answered attempt's connection goes back to a pool of one for the next attempt
            PoolingClientConnectionManager pool = new PoolingClientConnectionManager();
            pool.setDefaultMaxPerRoute(1);
            // With one connection per route, attempt 1 can get a connection only once attempt 0
            // has released the one it used, and it must then answer within 2000 ms.
            result = execute(new TwoAttempts(url, 8000, url, 2000), new DefaultHttpClient(pool));
            assertFalse(result.failed);
            assertEquals(500, result.statusCode);
        } finally {
            slow.stop(0);
        }
    }
}
