/*
 * Loads the recharge options from recharge/getrechargelist and, on a click of the pay button,
 * posts the id of the option the adapter reports as selected to recharge/pay. Both requests carry
 * the stored user id and token from userParams. Their OkHttp callbacks run off the UI thread, so
 * each list change and toast is posted back with runOnUiThread. An error HTTP status is passed
 * through failOnErrorStatus to onFailure, which logs it and shows the exception message.
 */
package com.zenravik.a19m;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenravik.a19m.Adapter.MyRechargeAdapter;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.MyRechargeDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Lists the recharge options (the first one checked) and pays for the checked one. The payment
 * service answers with a msg that is shown as it is.
 */
public class MyRechargeActivity extends AppCompatActivity {
    /**
     * The instance handed to the adapter in onCreate; loadOptions changes its contents but never
     * reassigns the field.
     */
    private List<MyRechargeDataResponse> itemList = new ArrayList<>();
    private MyRechargeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_recharge);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        RecyclerView recyclerView = findViewById(R.id.myRechargeRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Created before loadOptions is called at the end of onCreate, because the response
        // callback uses adapter.
        adapter = new MyRechargeAdapter(itemList);
        recyclerView.setAdapter(adapter);

        Button btnPay = findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(v -> pay());

        loadOptions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home is the toolbar's up arrow, enabled just above, and it acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns a new mutable map on each call, so pay can add its id without affecting any other
     * request. A missing id is sent as "0" and a missing token as an empty string.
     */
    private Map<String, String> userParams() {
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(prefs.getInt("id", 0)));
        params.put("token", prefs.getString("token", ""));
        return params;
    }

    private void loadOptions() {
        String url = GlobalConfig.getInstance().getBaseUrl() + "recharge/getrechargelist";
        OkHttpUtils.sendRequest(url, "POST", userParams(), null, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On an error status the response is closed and onFailure runs with "HTTP <code>",
                // so an error page is never parsed as JSON.
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                // Parsing happens on the OkHttp thread; only the work on views and the list below
                // is moved to the main thread.
                RechargeListResponse res = new Gson().fromJson(response.body().string(), RechargeListResponse.class);
                runOnUiThread(() -> {
                    // Only code 1 with a data list replaces the options. Any other reply shows the
                    // server's msg and keeps the current list.
                    if (res.code == 1 && res.data != null) {
                        itemList.clear();
                        itemList.addAll(res.data);
                        // Called before notifyDataSetChanged, so the redraw already includes the
                        // default selection.
                        adapter.setDefaultSelect();
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(MyRechargeActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                OkHttpUtils.handleFailure(MyRechargeActivity.this, e);
            }
        });
    }

    private void pay() {
        MyRechargeDataResponse option = adapter.getSelectedOption();
        // With no selected option, no request is sent.
        if (option == null) return;
        Map<String, String> params = userParams();
        // Adds the option id to the user fields, for example user_id=5, token=..., id=3, all sent
        // as one form body.
        params.put("id", String.valueOf(option.getId()));
        String url = GlobalConfig.getInstance().getBaseUrl() + "recharge/pay";
        OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                PayResponse res = new Gson().fromJson(response.body().string(), PayResponse.class);
                // The toast is posted to the main thread because the callback runs on an OkHttp
                // thread.
                runOnUiThread(() -> Toast.makeText(MyRechargeActivity.this, res.msg, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors and error statuses passed on by failOnErrorStatus both end here.
                OkHttpUtils.handleFailure(MyRechargeActivity.this, e);
            }
        });
    }

    /**
     * Gson target for the option list reply. Its field names must match the JSON keys code, msg
     * and data.
     */
    static class RechargeListResponse {
        int code;
        String msg;
        List<MyRechargeDataResponse> data;
    }

    /**
     * Gson target for the pay reply, filled from the keys code and msg.
     */
    static class PayResponse {
        int code;
        String msg;
    }
}
