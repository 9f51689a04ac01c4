/*
 * Shows a swipeable list of image URLs with a page counter, a bottom bar that page taps toggle, a
 * favourite button and a download dialog. When the needBuy extra is true or missing, the pager
 * starts empty and requestBuy posts a purchase. A code of 1 leads to requestDynamicDetail, which
 * refills the images list in place, updates the favourite state, records the result and rebuilds
 * the pager. toggleFavorite flips isStow only after the server answers code 1. returnResult passes
 * dynamic_id, is_stow and, once bought, is_buy back to the caller.
 */
package com.zenravik.a19m;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.zenravik.a19m.Adapter.ImagePagerAdapter;
import com.zenravik.a19m.Utils.ImageDownloadDialogUtils;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ImagePagerActivity extends AppCompatActivity {

    private ViewPager2 imagePager;
    private LinearLayout bottomButtons;
    private ImageButton btnFavorite;
    private ImageButton btnDownload;
    /**
     * On the buy path one list object lasts for the screen's life: the detail reply clears and
     * refills it, so page callbacks and the download dialog, which read this field, see the new
     * images.
     */
    private ArrayList<String> images;

    /**
     * 1 means favourited; any other value is treated as not favourited.
     */
    private int isStow;
    private int user_id;
    private int dynamic_id;
    private String token;
    private boolean needBuy;
    private TextView tvIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_pager);

        imagePager = findViewById(R.id.imagePager);
        bottomButtons = findViewById(R.id.bottomButtons);
        btnFavorite = findViewById(R.id.btn_favorite);
        btnDownload = findViewById(R.id.btn_download);
        tvIndex = findViewById(R.id.tvIndex);


        // 获取数据
        Intent intent = getIntent();
        // May be null here; the buy path replaces it before use, and the other path checks it.
        images = intent.getStringArrayListExtra("images");



        isStow = intent.getIntExtra("is_stow", 0);
        user_id = intent.getIntExtra("user_id", 0);
        dynamic_id = intent.getIntExtra("dynamic_id", 0);
        token = intent.getStringExtra("token");
        // A missing extra counts as needing purchase, so callers must pass false to show the
        // images they sent.
        needBuy = intent.getBooleanExtra("needBuy", true);

        if (needBuy) {
            // 需要购买，先调用购买接口
            // The pager stays empty until the purchase is confirmed and the detail request fills it.
            images = new ArrayList<>();
            requestBuy();
        } else {
            // 不需要购买，直接初始化
            if (images == null || images.isEmpty()) {
                // With nothing to show and no purchase to make, the screen closes at once.
                Toast.makeText(this, "图片数据为空", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            initViewPager();
        }

        // Adapter
        ImagePagerAdapter adapter = new ImagePagerAdapter(images, v -> toggleUI());
        imagePager.setAdapter(adapter);

        // 初始页码
        tvIndex.setText("1 / " + images.size());

        imagePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tvIndex.setText((position + 1) + " / " + images.size());
            }
        });

        // Shows the favourite state passed in the intent; the detail reply may change it later.
        updateFavoriteIcon();

        btnFavorite.setOnClickListener(v -> toggleFavorite());

        // ✅ 点击下载
        btnDownload.setOnClickListener(v -> {
            // Receives the images field as it is at tap time, which is empty before a purchase
            // completes.
            ImageDownloadDialogUtils dialog =
                    new ImageDownloadDialogUtils(
                            this,
                            images

                    );
            dialog.show();
        });

    }

    /**
     * Shows or hides the bottom buttons on each page tap the adapter reports.
     */
    private void toggleUI() {
        if (bottomButtons.getVisibility() == View.VISIBLE) {
            bottomButtons.setVisibility(View.GONE);
        } else {
            bottomButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the purchase for dynamic_id. Only code 1 continues to the detail request. A refusal or
     * an empty reply closes the screen, while a network failure only shows a toast.
     */
    private void requestBuy() {
        String url = GlobalConfig.getInstance().getBaseUrl() + "dynamic/moneydynamicbuy";
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(user_id));
        params.put("id", String.valueOf(dynamic_id));
        params.put("token", token);

        OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(ImagePagerActivity.this, "网络错误", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When OkHttpUtils.failOnErrorStatus returns true, the reply is dropped here and
                // nothing below runs.
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                String body = response.body().string();
                BuyResult result = new Gson().fromJson(body, BuyResult.class);

                runOnUiThread(() -> {

                    // An empty reply parses to null and is handled like a refusal.
                    if (result == null) {
                        handleError(null);
                        return;
                    }
                    System.out.println("请求返回==" + result.code + result.msg);
                    // Code 1 means the purchase is granted.
                    if (result.code == 1) {
                        // 允许查看，继续调用获取图片接口
                        requestDynamicDetail();
                    } else {
                        // 提示错误信息并返回上一页
                        handleError(result);
                    }
                });
            }
        });
    }

    /**
     * Fetches the bought images and the favourite state; it runs only after requestBuy sees code
     * 1.
     */
    private void requestDynamicDetail() {
        // 调用获取图片接口
        String url = GlobalConfig.getInstance().getBaseUrl() + "dynamic/getdynamicdetail";
        Map<String, String> params = new HashMap<>();

        params.put("id", String.valueOf(dynamic_id));
        params.put("user_id", String.valueOf(user_id));
        params.put("token", token);

        OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(ImagePagerActivity.this, "获取详情失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                String body = response.body().string();
                DynamicDetailResponse res = new Gson().fromJson(body, DynamicDetailResponse.class);

                System.out.println("details===" + res);

                runOnUiThread(() -> {
                    // Any code other than 1, or missing data, closes the screen after a toast.
                    if (res.code == 1 && res.data != null) {

                        // 清空原图片列表，替换为最新
                        images.clear();
                        images.addAll(res.data.images);

                        // 更新收藏状态
                        isStow = res.data.is_stow;
                        updateFavoriteIcon();

                        // 更新 needBuy 状态，避免重复请求
                        needBuy = false;
                        // needBuy is cleared first because returnResult adds is_buy only when it
                        // is false.
                        returnResult();

                        // 初始化 ViewPager
                        initViewPager();
                    } else {
                        Toast.makeText(ImagePagerActivity.this, "获取图片失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    private void downloadImage(String url) {
        Toast.makeText(this, "开始下载: " + url, Toast.LENGTH_SHORT).show();
    }

    // 处理错误提示
    private void handleError(BuyResult result) {
        // 提示错误信息，然后关闭当前页面返回上一页
        Toast.makeText(this, result != null ? result.msg : "网络错误", Toast.LENGTH_SHORT).show();
        // Closes the screen for any purchase refusal, after showing the server's msg, or a generic
        // network message when no reply was parsed.
        finish();
    }

    // Hands the purchase and the favourite back to the caller's onActivityResult, as PlayVideoActivity does.
    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("dynamic_id", dynamic_id);
        data.putExtra("is_stow", isStow);
        // needBuy is false both after a purchase and when the screen opened without one, so in
        // either case a favourite change also reports is_buy as 1.
        if (!needBuy) data.putExtra("is_buy", 1);
        setResult(RESULT_OK, data);
    }

    private void updateFavoriteIcon() {
        if (isStow == 1) {
            btnFavorite.setImageResource(R.drawable.ic_favorite_on);
        } else {
            btnFavorite.setImageResource(R.drawable.ic_favorite_off);
        }
    }

    private void toggleFavorite() {
        // Any isStow other than 0 leads to the cancel endpoint: with isStow 1, willStow is false
        // and dynamic/dynamiccancelstow is called.
        boolean willStow = isStow == 0;

        String action = willStow ? "dynamic/dynamicaddstow" : "dynamic/dynamiccancelstow";
        String url = GlobalConfig.getInstance().getBaseUrl() + action;

        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(user_id));
        params.put("id", String.valueOf(dynamic_id));
        params.put("token", token);

        OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(ImagePagerActivity.this, "操作失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                String body = response.body().string();
                BuyResult result = new Gson().fromJson(body, BuyResult.class);

                runOnUiThread(() -> {
                    if (result.code == 1) {
                        // The new state comes from willStow, captured at tap time, not from the
                        // reply body.
                        isStow = willStow ? 1 : 0;
                        updateFavoriteIcon();
                        // Each successful change refreshes the activity result, so the caller sees
                        // the latest favourite even when no purchase was made.
                        returnResult();
                        showFavoriteAnimation(willStow);

                        Toast.makeText(ImagePagerActivity.this,
                                isStow == 1 ? "已收藏" : "已取消收藏",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ImagePagerActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The parameter shadows the field. The pager's parent must be a FrameLayout for the cast and
     * the centred placement. The icon pops in over 200 ms, then grows to twice its size while
     * fading out over 400 ms, and removes itself from the parent at the end.
     */
    private void showFavoriteAnimation(boolean isStow) {
        ImageView flyIcon = new ImageView(this);
        flyIcon.setImageResource(
                isStow ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);

        // 200 by 200 pixels, because FrameLayout.LayoutParams takes raw pixel sizes.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(200, 200);
        params.gravity = Gravity.CENTER;
        flyIcon.setLayoutParams(params);

        FrameLayout parent = (FrameLayout) imagePager.getParent();
        parent.addView(flyIcon);

        // 初始状态
        flyIcon.setScaleX(0f);
        flyIcon.setScaleY(0f);
        flyIcon.setAlpha(0f);

        // 第一段：从无到有（弹出）
        flyIcon.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(200)
                .withEndAction(() -> {

                    // 第二段：放大并消失（像飘出去）
                    flyIcon.animate()
                            .scaleX(2.0f)
                            .scaleY(2.0f)
                            .alpha(0f)
                            .setDuration(400)
                            .withEndAction(() -> parent.removeView(flyIcon))
                            .start();

                })
                .start();
    }

    /**
     * Builds a fresh adapter over the current images, so the pager shows page 1 and the counter
     * resets to 1 of the new size.
     */
    private void initViewPager() {
        // 设置 Adapter
        ImagePagerAdapter adapter = new ImagePagerAdapter(images, v -> toggleUI());
        imagePager.setAdapter(adapter);

        // 初始页码
        tvIndex.setText("1 / " + images.size());

        // 页码监听
        imagePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tvIndex.setText((position + 1) + " / " + images.size());
            }
        });
    }


    // 接口返回结构体
    static class DynamicDetailResponse {
        /**
         * Gson fills these by JSON key name; code decides success, and is_stow and images are read
         * from data.
         */
        int code;
        String msg;
        Data data;

        static class Data {
            int is_stow;
            int is_buy;
            ArrayList<String> images;
        }
    }

        static class BuyResult {
        /**
         * Also parses the favourite add and cancel replies; only code and msg are read.
         */
        int code;
        String msg;
    }

}
