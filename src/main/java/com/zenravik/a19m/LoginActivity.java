/*
 * Validates the phone form locally and hands off; no request is made here. The phone check runs
 * before the agreement check, so a bad number shows its message even when the box is unticked.
 */
package com.zenravik.a19m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Phone login entry. An 11-digit phone and the ticked agreement open SendcodeActivity, which
 * sends the SMS code.
 */
public class LoginActivity extends Activity {
    private EditText et_phone;
    private CheckBox cb_agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.et_phone = findViewById(R.id.et_phone);
        this.cb_agree = findViewById(R.id.cb_agree);
        Button btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(v -> {
            String phone = this.et_phone.getText().toString().trim();
            // After trimming, the text must be exactly eleven digits; inner spaces, dashes or a
            // leading plus all fail.
            if (!phone.matches("\\d{11}")) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!this.cb_agree.isChecked()) {
                Toast.makeText(this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, SendcodeActivity.class);
            intent.putExtra("phone", phone);
            startActivity(intent);
            // finish removes this screen from the back stack, so going back from SendcodeActivity
            // does not return here.
            finish();
        });
    }
}
