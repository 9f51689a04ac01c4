/*
 * Posts the account and password to user/login and, on success, stores the returned user under
 * UserPrefs before moving to MainActivity. Network callbacks arrive off the main thread, so
 * toasts, preference writes and navigation in the callbacks run through runOnUiThread. The reply
 * is parsed as SendcodeResponse, whose data holds the UserResponse.
 */
package com.zenravik.a19m;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.SendcodeResponse;
import com.zenravik.a19m.response.UserResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Password login. Code 1 saves UserPrefs with the same keys as SendcodeActivity and opens
 * MainActivity; any other code shows the server's msg.
 */
public class LoginpwdActivity extends Activity {
    private EditText et_username;
    private EditText et_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginpwd);
        this.et_username = findViewById(R.id.et_username);
        this.et_pwd = findViewById(R.id.et_pwd);
        Button btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(v -> login());
    }

    private void login() {
        // The account is trimmed but the password is not, so spaces around the password are sent
        // as typed.
        String account = this.et_username.getText().toString().trim();
        String password = this.et_pwd.getText().toString();
        // Empty fields stop here with a toast, before any request is made.
        if (account.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        OkHttpUtils.sendRequest(GlobalConfig.getInstance().getBaseUrl() + "user/login", "POST", params, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Transport failures only show a generic toast; the fields keep their contents for
                // another try.
                runOnUiThread(() -> Toast.makeText(LoginpwdActivity.this, "请求失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When failOnErrorStatus returns true, the method returns before the body is read
                // or parsed.
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                // Parsed on the worker thread; result is effectively final, so the UI lambda can
                // capture it.
                SendcodeResponse result = new Gson().fromJson(response.body().string(), SendcodeResponse.class);
                runOnUiThread(() -> {
                    // Any code other than 1 shows the server's msg and stays on this screen
                    // without writing to UserPrefs.
                    if (result.getCode() != 1) {
                        Toast.makeText(LoginpwdActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    UserResponse user = result.getData();
                    // MotionFragment later reads id and token from these keys, and MyFragment
                    // reads nickname, money and avatar.
                    SharedPreferences.Editor editor = getSharedPreferences("UserPrefs", MODE_PRIVATE).edit();
                    editor.putInt("id", user.getId());
                    editor.putString("username", user.getUsername());
                    editor.putString("nickname", user.getNickname());
                    editor.putString("avatar", user.getAvatar());
                    editor.putInt("money", user.getMoney());
                    editor.putString("token", user.getToken());
                    // apply writes to disk in the background, but the new values are readable at
                    // once by the next screen.
                    editor.apply();
                    Toast.makeText(LoginpwdActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(LoginpwdActivity.this, MainActivity.class));
                    // finish drops the login screen so going back from MainActivity does not
                    // return to it.
                    finish();
                });
            }
        });
    }
}
