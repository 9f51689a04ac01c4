/*
 * Profile tab that fills its header from UserPrefs, the store LoginpwdActivity writes on a
 * successful login. LoginHelper is used twice: isLogin decides what the header shows, and
 * checkLoginAndGuide gates each row's navigation. Views and listeners are bound once in
 * onCreateView, while onResume fills them.
 */
package com.zenravik.a19m.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zenravik.a19m.MyDynamicActivity;
import com.zenravik.a19m.MyRechargeActivity;
import com.zenravik.a19m.R;
import com.zenravik.a19m.StowDynamicListActivity;
import com.zenravik.a19m.Toolroom.RoundedImageView;
import com.zenravik.a19m.Utils.LoginHelper;

/**
 * The 我的 tab: the saved avatar, nickname and balance, read again on every resume, and the rows
 * that open the user's own pages once logged in.
 */
public class MyFragment extends Fragment {
    private RoundedImageView avatar;
    private TextView nickname;
    private TextView money;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        avatar = view.findViewById(R.id.avatar);
        // Set before any image loads, so the first avatar already draws as an oval.
        avatar.setOval(true);
        nickname = view.findViewById(R.id.nickname);
        money = view.findViewById(R.id.money);
        view.findViewById(R.id.layout_my_dynamic).setOnClickListener(v -> open(MyDynamicActivity.class));
        view.findViewById(R.id.layout_my_stow_dynamic).setOnClickListener(v -> open(StowDynamicListActivity.class));
        view.findViewById(R.id.my_recharge).setOnClickListener(v -> open(MyRechargeActivity.class));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = requireContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        if (LoginHelper.isLogin(requireContext())) {
            nickname.setText(prefs.getString("nickname", ""));
            // money is stored as an int and shown as its plain number, so 120 becomes "120".
            money.setText(String.valueOf(prefs.getInt("money", 0)));
            // Glide.with(this) ties the load to this fragment's lifecycle, so the request stops
            // when the fragment is destroyed.
            Glide.with(this).load(prefs.getString("avatar", "")).into(avatar);
        } else {
            // The logged-out branch resets every field, clearing an avatar left from an earlier
            // session.
            nickname.setText("未登录");
            money.setText("0");
            avatar.setImageDrawable(null);
        }
    }

    private void open(Class<?> target) {
        // The target opens only when checkLoginAndGuide returns true; what happens otherwise is
        // left to that helper.
        if (LoginHelper.checkLoginAndGuide(requireActivity())) {
            startActivity(new Intent(requireContext(), target));
        }
    }
}
