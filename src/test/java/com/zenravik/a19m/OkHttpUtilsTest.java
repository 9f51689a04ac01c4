/*
 * Sends the same login request through OkHttpUtils.sendRequest twice, once as POST and once as
 * GET, and checks that each JSON answer has code 1 and the username test. The send helper hands
 * OkHttp's asynchronous Callback result to the test thread through a CompletableFuture. onFailure
 * completes it with the IOException, and onResponse completes it with the body text. The test then
 * blocks on the future for at most ten seconds.
 */
package com.zenravik.a19m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /** The stand-in logs "test" in only when both fields arrive as sent: as a POST form and as a GET query. */
    @Test
    public void postFormAndGetQueryArriveAsSent() throws Exception {
        for (String method : new String[] {"POST", "GET"}) {
            Map<String, String> params = new HashMap<>();
            params.put("account", "test");
            params.put("password", "123456");
            JsonObject answer = send(method, params);
            // The method name is the assertion message, so a failure tells which of the two
            // requests broke.
            assertEquals(method, 1, answer.get("code").getAsInt());
            assertEquals(method, "test", answer.getAsJsonObject("data").get("username").getAsString());
        }
    }

    private static JsonObject send(String method, Map<String, String> params) throws Exception {
        CompletableFuture<String> body = new CompletableFuture<>();
        OkHttpUtils.sendRequest(GlobalConfig.getInstance().getBaseUrl() + "user/login", method, params, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                body.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp's string() reads the whole body and closes it, so it is read here, once,
                // inside the callback.
                body.complete(response.body().string());
            }
        });
        // A timeout throws TimeoutException, and a completeExceptionally from onFailure throws
        // ExecutionException, so either one fails the test here.
        String json = body.get(10, TimeUnit.SECONDS);
        // An HTML error page fails here with the body itself as the message, not later as a Gson
        // parse error.
        assertTrue(json, json.startsWith("{"));
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
