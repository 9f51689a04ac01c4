/*
 * Verifies a phone number by SMS code and logs the user in. On creation it requests a code for the
 * number passed in the launching Intent, then lets the user type it into four single-character
 * boxes. sendCode posts to sms/send and, when the reply's code is 1, starts a 60-second countdown
 * that disables the resend label. phoneSendLogin joins the boxes into one captcha, posts it with
 * the phone to user/mobilelogin, and on success stores the user in shared preferences and opens
 * MainActivity. Both requests share one OkHttpClient, run asynchronously and post their toasts
 * back to the UI thread.
 */
package com.zenravik.a19m;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.SendcodeResponse;
import com.zenravik.a19m.response.UserResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SendcodeActivity extends Activity {
    /**
     * Read once in onCreate before the first sendCode, which builds its URL from it.
     */
    private String baseUrl;
    /**
     * The current resend timer, or null until a send has first succeeded.
     */
    private CountDownTimer countDownTimer;
    private TextView countdown;
    private EditText et_code1;
    private EditText et_code2;
    private EditText et_code3;
    private EditText et_code4;
    private TextView mobile;
    /**
     * Raw digits from the Intent extra "phone", sent as the mobile form field by both requests.
     */
    private String phone;
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendcode);
        this.et_code1 = findViewById(R.id.et_code1);
        this.et_code2 = findViewById(R.id.et_code2);
        this.et_code3 = findViewById(R.id.et_code3);
        this.et_code4 = findViewById(R.id.et_code4);
        this.mobile = findViewById(R.id.mobile);
        this.countdown = findViewById(R.id.countdown);
        this.phone = getIntent().getStringExtra("phone");
        // Groups the digits as 3, 4 and the rest, so "13812345678" shows as "138 1234 5678";
        // substring(7) assumes the extra holds at least seven characters.
        String formattedPhone = this.phone.substring(0, 3) + " " + this.phone.substring(3, 7) + " " + this.phone.substring(7);
        this.mobile.setText(" +86 " + formattedPhone);
        this.baseUrl = GlobalConfig.getInstance().getBaseUrl();
        // The first code is requested right away, but the countdown only starts once the server
        // confirms the send.
        sendCode();
        // Moves focus to the next code box once a digit is entered
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // All four boxes share this watcher, so it finds the edited box by focus: a
                // focused box holding one character passes focus on. Deleting a digit leaves
                // length 0, so focus stays where it is; the last box hides its cursor instead.
                if (et_code1.getText().length() == 1 && et_code1.hasFocus()) {
                    et_code2.requestFocus();
                } else if (et_code2.getText().length() == 1 && et_code2.hasFocus()) {
                    et_code3.requestFocus();
                } else if (et_code3.getText().length() == 1 && et_code3.hasFocus()) {
                    et_code4.requestFocus();
                } else if (et_code4.getText().length() == 1 && et_code4.hasFocus()) {
                    et_code4.setCursorVisible(false);
                }
            }
        };
        // The same watcher instance is attached to every box, which is why its checks go by focus
        // rather than by which Editable changed.
        this.et_code1.addTextChangedListener(textWatcher);
        this.et_code2.addTextChangedListener(textWatcher);
        this.et_code3.addTextChangedListener(textWatcher);
        this.et_code4.addTextChangedListener(textWatcher);
        TextView joinPwd = findViewById(R.id.joinPwd);
        joinPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SendcodeActivity.this, LoginpwdActivity.class);
                startActivity(intent);
                // Finishing means Back from the password screen will not return to this one.
                finish();
            }
        });
        this.countdown.setOnClickListener(v -> {
            // sendCode runs only while the label is enabled, that is, outside a countdown.
            if (countdown.isEnabled()) {
                sendCode();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from updating the label after the activity is gone.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
    }

    public void phoneSendLogin(View view) {
        // Each box must hold at least one character before anything is sent.
        if (this.et_code1.getText().length() < 1 || this.et_code2.getText().length() < 1 || this.et_code3.getText().length() < 1 || this.et_code4.getText().length() < 1) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Boxes holding 1, 2, 3 and 4 give the captcha "1234".
        String captcha = this.et_code1.getText().toString() + this.et_code2.getText().toString() + this.et_code3.getText().toString() + this.et_code4.getText().toString();
        String baseUrl = GlobalConfig.getInstance().getBaseUrl();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("mobile", this.phone);
        formBuilder.add("captcha", captcha);
        Request request = new Request.Builder().url(baseUrl + "user/mobilelogin").post(formBuilder.build()).build();
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(SendcodeActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The JSON code field picks the branch: 0 shows the server message, 1 logs in, and
                // any other value shows the message as a failure.
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    Gson gson = new Gson();
                    SendcodeResponse result = gson.fromJson(json, SendcodeResponse.class);
                    if (result.getCode() == 0) {
                        runOnUiThread(() -> {
                            Toast.makeText(SendcodeActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }
                    if (result.getCode() == 1) {
                        UserResponse userResponse = result.getData();
                        // These keys hold the logged-in user and token for the rest of the app.
                        SharedPreferences preferences = getSharedPreferences("UserPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // apply commits to the in-memory preferences at once and writes to disk
                        // later, so the values are readable when MainActivity starts.
                        editor.putInt("id", userResponse.getId());
                        editor.putString("username", userResponse.getUsername());
                        editor.putString("nickname", userResponse.getNickname());
                        editor.putString("avatar", userResponse.getAvatar());
                        editor.putInt("money", userResponse.getMoney());
                        editor.putString("token", userResponse.getToken());
                        editor.apply();
                        System.out.println(result.getData());
                        runOnUiThread(() -> {
                            Toast.makeText(SendcodeActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        });
                        // Finishing after starting MainActivity removes this screen from the back
                        // stack.
                        Intent intent = new Intent(SendcodeActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    runOnUiThread(() -> {
                        Toast.makeText(SendcodeActivity.this, "登录失败: " + result.getMsg(), Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                // For a non-2xx status the body is not parsed; only the HTTP status code is shown.
                response.close();
                runOnUiThread(() -> {
                    Toast.makeText(SendcodeActivity.this, "请求未成功: " + response.code(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void sendCode() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("mobile", this.phone);
        // The event value names the purpose of the code and matches the mobilelogin path used by
        // phoneSendLogin.
        formBuilder.add("event", "mobilelogin");
        Request request = new Request.Builder().url(this.baseUrl + "sms/send").post(formBuilder.build()).build();
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(SendcodeActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status, such as a gateway's HTML page, is shown like the login's.
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(SendcodeActivity.this, "请求未成功: " + response.code(), Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                String responseData = response.body().string();
                Gson gson = new Gson();
                SendcodeResponse apiResponse = gson.fromJson(responseData, SendcodeResponse.class);
                // The reply is parsed on the network thread, but the branch runs on the UI thread
                // because startCountDown changes views.
                runOnUiThread(() -> {
                    if (apiResponse.getCode() == 1) {
                        Toast.makeText(SendcodeActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        startCountDown();
                    } else {
                        Toast.makeText(SendcodeActivity.this, apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void startCountDown() {
        // The label stays disabled and grey for the whole countdown, which blocks resends until
        // onFinish.
        this.countdown.setEnabled(false);
        this.countdown.setTextColor(Color.parseColor("#CCCCCC"));
        // Runs for 60,000 ms with a tick every 1,000 ms.
        CountDownTimer timer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,400 ms remaining shows 59.
                long secondsRemaining = millisUntilFinished / 1000;
                countdown.setText(secondsRemaining + " 秒后重新发送");
            }

            @Override
            public void onFinish() {
                // Re-enables the label and restores white text so the next tap can request a new
                // code.
                countdown.setEnabled(true);
                countdown.setText("重新发送");
                countdown.setTextColor(Color.parseColor("#FFFFFF"));
            }
        };
        // The timer is kept so onDestroy can cancel it. Only one runs at a time: a timer still
        // running, from an earlier request, is cancelled first.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        this.countDownTimer = timer;
        timer.start();
    }
}
