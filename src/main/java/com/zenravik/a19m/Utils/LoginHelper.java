/*
 * Decides whether the user is logged in from the id and token stored in the "UserPrefs"
 * preferences. When they are missing, it shows a dialog whose positive button opens LoginActivity.
 * checkLoginAndGuide returns false right after showing the dialog, before the user chooses, so
 * callers should stop their action on false.
 */
package com.zenravik.a19m.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.zenravik.a19m.LoginActivity;

public class LoginHelper {

    /** 检查是否登录（id>0 且 token 非空） */
    public static boolean isLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        int id = prefs.getInt("id", 0);
        // Missing keys fall back to 0 and the empty string, so a fresh install reads as logged
        // out.
        String token = prefs.getString("token", "");
        return id > 0 && token != null && !token.isEmpty();
    }

    /**
     * 如果未登录，自动弹出引导框
     * @return true 表示已登录；false 表示未登录并已提示
     */
    public static boolean checkLoginAndGuide(Activity activity) {
        if (isLogin(activity)) {
            return true;
        } else {
            showLoginDialog(activity);
            return false;
        }
    }

    /** 显示登录引导对话框 */
    private static void showLoginDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("请先登录后再操作")
                .setPositiveButton("去登录", (dialog, which) -> {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    // No flags are set, so the login screen stacks on the current activity and
                    // back returns here.
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
