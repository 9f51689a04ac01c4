package com.zenravik.a19m.Utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends requests on one shared client. The callback runs on an OkHttp thread, not the UI thread.
 */
public class OkHttpUtils {
    private static final String TAG = "OkHttpUtils";
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * "POST" sends params as a form body; "GET" appends them to the URL as its query. headers may
     * be null.
     */
    public static void sendRequest(String url, String method, Map<String, String> params,
                                   Map<String, String> headers, Callback callback) {
        Request.Builder builder = new Request.Builder();
        if ("POST".equals(method)) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            builder.url(url).post(formBuilder.build());
        } else {
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            builder.url(urlBuilder.build()).get();
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        client.newCall(builder.build()).enqueue(callback);
    }

    /**
     * Hands a response with an error status, whose body is often an HTML page, to the callback's
     * onFailure. Returns true when it did, so that onResponse stops there.
     */
    public static boolean failOnErrorStatus(Call call, Response response, Callback callback) {
        if (response.isSuccessful()) return false;
        response.close();
        callback.onFailure(call, new IOException("HTTP " + response.code()));
        return true;
    }

    /**
     * Logs the failure and shows its message as a toast on the UI thread.
     */
    public static void handleFailure(Activity activity, Exception e) {
        Log.e(TAG, "请求失败", e);
        activity.runOnUiThread(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show());
    }
}
