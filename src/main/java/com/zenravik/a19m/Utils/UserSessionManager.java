/*
 * Handles a server message. An exact match of one of the session-expired strings clears every key
 * in "UserPrefs", the same store LoginHelper reads, and restarts at LoginActivity in a fresh task.
 * Any other message is only shown as a toast. Both branches move their UI work to the main thread,
 * with runOnUiThread for an Activity or a main-looper Handler otherwise, so callers on network
 * threads can use it.
 */
package com.zenravik.a19m.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.zenravik.a19m.LoginActivity;

/**
 * 统一处理登录态失效逻辑：收到以下消息时，清除本地 SP/Token，并跳转登录页。
 * - "请重新登录"
 * - "token失效"
 * - "请重新登陆"
 *
 * 使用方式：handleMessage(context, message)
 */
public class UserSessionManager {

    public static void handleMessage(Context context, String message) {
        // 统一处理“需要重新登录”的几种情况
        boolean needRelogin = "请重新登录".equals(message)
                || "token失效".equals(message)
                || "请重新登陆".equals(message);

        if (needRelogin) {
            // 清除本地用户状态
            SharedPreferences prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // clear removes every key in UserPrefs, not only id and token. apply updates the
            // in-memory store at once and writes to disk later, so an isLogin call made right
            // after this already reads as logged out.
            editor.clear();
            editor.apply();

            // 弹提示并跳转到登录页
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(() -> {
                    Toast.makeText(context, "请重新登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LoginActivity.class);
                    // NEW_TASK is required when starting from a non-Activity context, and
                    // CLEAR_TASK drops the existing back stack so back from the login screen does
                    // not return to the old screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                });
            } else {
                new Handler(context.getMainLooper()).post(() -> {
                    Toast.makeText(context, "请重新登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                });
            }
            return;
        }

        // 其他消息：简单弹出
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        } else {
            new Handler(context.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        }
    }
}
