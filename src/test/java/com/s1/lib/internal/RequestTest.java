package com.s1.lib.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedex.core.Request;
import com.s1.lib.request.RequestResult;

import java.util.HashMap;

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
        RequestResult result = RequestManager.requestSync("POST", "track", params, 0);
        assertEquals(200, result.statusCode);
        Request.Result parsed = (Request.Result) new ResponseParser(result).parse(Request.Result.class);
        assertEquals(0, parsed.code);
    }

    @Test
    public void errorAnswerIsParsedIntoServerError() {
        TestSdk.start();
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
        builder.setUrl("http://127.0.0.1:1/track");
        RequestResult result = builder.build().execute(HttpManager.getHttpClient());
        assertTrue(result.failed);
        ServerError error = (ServerError) new ResponseParser(result).parse(null);
        assertEquals(ServerError.NO_ANSWER, error.err_code);
    }
}
