/*
 * Shows one classroom's details and gates its resources behind a purchase. onCreate binds the
 * views and builds the three-column resource grid. It then checks the stored user id and token
 * against the user info endpoint, and loads the classroom named by the "id" extra only when the
 * server answers code 1. The classroom reply fills the slider, the cover, the texts, the
 * overlapping joiner avatars and the stage icons, sets hasBought and saves classroomData; for any
 * stage but "0" it also refills the shared resourceList and resizes the grid. Tapping a resource
 * opens the player when hasBought is true, and otherwise shows a buy dialog that checks the
 * locally stored balance before posting the purchase; a successful purchase flips hasBought so
 * later taps play.
 */
package com.zenravik.a19m;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.zenravik.a19m.Adapter.ClassroomResourceAdapter;
import com.zenravik.a19m.Adapter.ImageSliderAdapter;
import com.zenravik.a19m.Utils.DateUtils;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.ClassroomDetailsItemResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ClassDetailsActivity extends AppCompatActivity {
    private TextView tvCoachName;
    private ImageView avatarImage;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private RecyclerView imagesRecyclerView;
    /**
     * Saved from the classroom reply before setWorksData fills the grid, so a buy dialog opened
     * from a grid tap has it; it stays null until then.
     */
    private ClassroomDetailsItemResponse.ClassroomData classroomData;

    /**
     * Read from the "id" intent extra, with 0 when the extra is absent; sent as the classroom id
     * and passed to the player as class_id.
     */
    private int classId;
    private ClassroomResourceAdapter adapter;

    /**
     * Handed to the adapter in setupRecyclerView and refilled in place by setWorksData, which then
     * notifies that adapter.
     */
    private List<ClassroomDetailsItemResponse.Resource> resourceList = new ArrayList<>();

    /**
     * True only when the classroom reports is_buy equal to 1 or a purchase returns code 1; the
     * grid click listener reads it at tap time.
     */
    private boolean hasBought = false;
    /**
     * Progress icons for the three stages; each updateStageUI call enlarges at most one of them.
     */
    private ImageView stage1View, stage2View, stage3View;
    private TextView stageDescription;

    /**
     * Holds the quantity, duration and difficulty boxes; setWorksData fades it in.
     */
    private LinearLayout dataContainer;
    private TextView quantityBox, durationBox, difficultyBox;


    /**
     * Views are bound and the grid adapter is created before any request, because setWorksData
     * only logs and returns when the adapter is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_details);

        // 初始化 Toolbar
        initToolbar();

        stage1View = findViewById(R.id.stage1View);
        stage2View = findViewById(R.id.stage2View);
        stage3View = findViewById(R.id.stage3View);
        stageDescription = findViewById(R.id.stageDescription);

        dataContainer = findViewById(R.id.dataContainer);
        quantityBox = findViewById(R.id.quantityBox);
        durationBox = findViewById(R.id.durationBox);
        difficultyBox = findViewById(R.id.difficultyBox);

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.sliderIndicator);
        imagesRecyclerView = findViewById(R.id.imagesRecyclerView);
        setupRecyclerView();

        classId = getIntent().getIntExtra("id", 0);

        // fetchData runs only from the login check's success branch; if that check fails on the
        // network, the page just shows a toast and stays unfilled.
        checkLoginStatus(() -> fetchData(classId));
    }
    /**
     * Enables the up arrow that onOptionsItemSelected handles as android.R.id.home, and hides the
     * default title.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 设置返回按钮
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 显示返回按钮
            getSupportActionBar().setDisplayShowTitleEnabled(false); // 隐藏标题
        }
    }

    /**
     * The up arrow finishes this activity rather than opening a parent screen; other items get the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the classroom id with the stored user id and token, which default to 0 and an empty
     * string when absent. The callback runs on an OkHttp worker thread, so parsing happens there
     * and all view updates go to the main thread in one runnable.
     */
    private void fetchData(int id) {
        String url = GlobalConfig.getInstance().getBaseUrl() + "classroom/getclassroom";

        SharedPreferences userPrefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        int user_id = userPrefs.getInt("id", 0);
        String token = userPrefs.getString("token", "");

        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("token", token);
        params.put("user_id", String.valueOf(user_id));

        OkHttpUtils.sendRequest(url, "POST", params,null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    OkHttpUtils.handleFailure(ClassDetailsActivity.this, e);
                    Toast.makeText(ClassDetailsActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A failed body read or a Gson parse error lands in the catch below, which
                    // hands the exception to OkHttpUtils.handleFailure on the main thread.
                    String json = response.body().string();
                    Gson gson = new Gson();
                    ClassroomDetailsItemResponse coachDetailResponse = gson.fromJson(json, ClassroomDetailsItemResponse.class);

                    List<String> imageUrls = null;
                    String cover = null;
                    // A null reply or null data only logs and returns, so the page keeps its
                    // current state.
                    if (coachDetailResponse != null && coachDetailResponse.getData() != null) {
                        imageUrls = coachDetailResponse.getData().getImageUrls();
                        cover = coachDetailResponse.getData().getCover();
                    } else {
                        Log.e("TAG", "数据解析失败：response或data为空");
                        return;
                    }

                    // The lambda below can capture only effectively final locals, and the two
                    // variables above are reassigned, so they are copied here.
                    List<String> finalImageUrls = imageUrls;
                    String finalCover = cover;
                    runOnUiThread(() -> {
                        classroomData = coachDetailResponse.getData(); // 保存
                        // A missing or empty image list shows a toast instead of setting an
                        // adapter. The mediator makes one tab per slider page and leaves each tab
                        // unlabelled.
                        if (finalImageUrls != null && !finalImageUrls.isEmpty()) {
                            ImageSliderAdapter sliderAdapter = new ImageSliderAdapter(ClassDetailsActivity.this, finalImageUrls);
                            viewPager.setAdapter(sliderAdapter);
                            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {}).attach();
                        } else {
                            Toast.makeText(ClassDetailsActivity.this, "没有轮播图数据", Toast.LENGTH_SHORT).show();
                        }

                        // 设置头像
                        if (finalCover != null && !finalCover.isEmpty()) {
                            // The cover view is looked up once and reused on later replies.
                            if (avatarImage == null) {
                                avatarImage = findViewById(R.id.avatarImage);
                            }
                            Glide.with(ClassDetailsActivity.this).load(finalCover).into(avatarImage);
                        }

                        // 显示名称
                        tvCoachName = findViewById(R.id.tv_coach_name);
                        tvCoachName.setText(coachDetailResponse.getData().getName());

                        // is_buy is compared with 1, so any other value, 0 included, counts as not
                        // bought.
                        hasBought = coachDetailResponse.getData().getIs_buy() == 1;

                        // 显示时间
                        String time = DateUtils.formatSecondsToDate(coachDetailResponse.getData().getCrtime());
                        TextView tvClassTime = findViewById(R.id.tv_class_time);
                        tvClassTime.setText(time + "号开课");

                        // 显示人数
                        TextView classinfo = findViewById(R.id.classinfo);
                        classinfo.setText(coachDetailResponse.getData().getThreshold() + "人小课堂 " + "目前已有" + coachDetailResponse.getData().getJoin_num() + "人报名");

                        // 显示价格
                        TextView tvCalories = findViewById(R.id.tv_calories);
                        tvCalories.setText(coachDetailResponse.getData().getStart_money() + "点力量");

                        // 显示课程名称
                        TextView tvClassName = findViewById(R.id.tv_class_name);
                        tvClassName.setText(coachDetailResponse.getData().getTitle());

                        FrameLayout avatarContainer = findViewById(R.id.avatar_container);
                        // Cleared first so a repeated reply does not stack a second row of
                        // avatars.
                        avatarContainer.removeAllViews();

                        List<String> avatarUrls = coachDetailResponse.getData().getAvatar_arr();
                        int maxAvatars = 4; // 最多显示4个头像
                        // 30dp in pixels; at density 3.0 this is 90px.
                        int avatarSize = (int) (30 * getResources().getDisplayMetrics().density); // 头像大小

                        // At most four avatars are drawn: two URLs give showCount 2, and ten give
                        // 4.
                        int showCount = Math.min(avatarUrls.size(), maxAvatars);
                        
                        for (int i = 0; i < showCount; i++) {
                            ImageView avatar = new ImageView(ClassDetailsActivity.this);
                            FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
                            // Each avatar is shifted by the avatar size minus 30 raw pixels, so
                            // neighbours overlap by 30px; at density 3.0 the offsets are 0, 60,
                            // 120 and 180px.
                            avatarParams.leftMargin = i * (avatarSize - 30);
                            avatar.setLayoutParams(avatarParams);

                            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // 居中裁剪
                            avatar.setBackgroundResource(R.drawable.circle_bg);

                            // 设置为圆形
                            Glide.with(ClassDetailsActivity.this).load(avatarUrls.get(i)).circleCrop().into(avatar);

                            avatarContainer.addView(avatar);
                        }
                        int join_num = coachDetailResponse.getData().getJoin_num();
                        // 显示其余报名人数
                        TextView extra = new TextView(ClassDetailsActivity.this);
                        // Counts the joiners not drawn as avatars: join_num 7 with four avatars
                        // shows "+3".
                        extra.setText("+" + (join_num - showCount));
                        extra.setTextColor(Color.BLUE);
                        extra.setTextSize(8);
                        extra.setGravity(Gravity.CENTER);
                        extra.setBackgroundResource(R.drawable.circle_bg);

                        FrameLayout.LayoutParams extraParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
                        // Placed in the slot after the last avatar, for example 240px with four
                        // avatars at density 3.0.
                        extraParams.leftMargin = showCount * (avatarSize - 30);
                        extra.setLayoutParams(extraParams);

                        avatarContainer.addView(extra);

                        //设置状态图标路径
                        updateStageUI(coachDetailResponse.getData().getSta());


                        // 设置数量、视频、难度
                        if (!coachDetailResponse.getData().getSta().equals("0")) {
                            // Stage "0" skips this call, so the grid and the three boxes are
                            // filled only for later stages. sta must be non-null here because
                            // equals is called on it.
                            setWorksData(coachDetailResponse.getData().getDifficulty(),coachDetailResponse.getData().getResources_count(),coachDetailResponse.getData().getVideo_duration_count(),coachDetailResponse.getData().getResources());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        OkHttpUtils.handleFailure(ClassDetailsActivity.this, e);
                    });
                }
            }


        });
    }
    /**
     * Puts the happy-face icon into the one stage view that matches sta, enlarges it to 28dp and
     * sets the stage text. Any other value leaves all three views and the text as they were.
     */
    private void updateStageUI(String sta) {
        switch (sta) {
            case "0":
                stage1View.setImageResource(R.drawable.emoji_happy_face);
                stageDescription.setText("当前阶段：报名中");
                setViewSize(stage1View, 28, 28);
                break;
            case "1":
                stage2View.setImageResource(R.drawable.emoji_happy_face);
                stageDescription.setText("当前阶段：开课中");
                setViewSize(stage2View, 28, 28);
                break;
            case "2":
                stage3View.setImageResource(R.drawable.emoji_happy_face);
                stageDescription.setText("当前阶段：已完结");
                setViewSize(stage3View, 28, 28);

                break;
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates: 28dp at density 2.75 gives
     * 77px. The view must already have layout params, which views found in the inflated layout
     * have.
     */
    private void setViewSize(View view, int widthDp, int heightDp) {
        float scale = getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) (widthDp * scale);
        params.height = (int) (heightDp * scale);
        view.setLayoutParams(params);
    }

    /**
     * Expects setupRecyclerView to have run, and otherwise only logs. A null list leaves the grid
     * empty. The grid height is recomputed last, after the list has been refilled.
     */
    private void setWorksData(String difficulty, int quantity, int duration, List<ClassroomDetailsItemResponse.Resource> list) {
        if (adapter == null) {
            Log.e("TAG", "adapter 为 null，setupRecyclerView 可能未正确初始化");
            return;
        }
        // 将新数据添加到列表中
        resourceList.clear(); // 清空列表
        if (list != null) {
            resourceList.addAll(list); // 添加新数据
        }

        // 通知RecyclerView数据已更新
        adapter.notifyDataSetChanged();

        // 显示数据
        quantityBox.setText("数量: " + quantity);
        // The duration is shown as a raw count of seconds, with no conversion.
        durationBox.setText("时长: " + duration + "秒");
        difficultyBox.setText("难度: " + difficulty);

        // 渐变显示
        dataContainer.setAlpha(0f);
        // Alpha is set to 0 before the container is made visible, so it fades in over 500ms rather
        // than appearing at full opacity.
        dataContainer.setVisibility(View.VISIBLE);
        dataContainer.animate().alpha(1f).setDuration(500).start();

        setRecyclerViewHeightBasedOnChildren(imagesRecyclerView);
    }

    /**
     * Three columns per row. The click listener reads hasBought and classroomData at tap time, not
     * when the adapter is built.
     */
    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3); // GridLayoutManager设置为一行3个
        imagesRecyclerView.setLayoutManager(layoutManager);

        // 设置适配器
        adapter = new ClassroomResourceAdapter(resourceList,ClassDetailsActivity.this,resource -> {
            if (!hasBought) {
                showBuyDialog(classroomData); // 弹出购买框
                return;
            }

            // 如果已购买，才允许跳转播放
            if ("video".equals(resource.getType())) {
                // Only resources whose type is exactly "video" open the player, which gets the
                // classroom id, resource id and image; other types show a toast.
                Intent intent = new Intent(ClassDetailsActivity.this, ClassroomPlayActivity.class);
                intent.putExtra("class_id",classId);
                intent.putExtra("resource_id", resource.getId());
                intent.putExtra("image", resource.getImage());
                startActivity(intent);
            } else {
                Toast.makeText(ClassDetailsActivity.this, "该资源不是视频", Toast.LENGTH_SHORT).show();
            }
        });
        imagesRecyclerView.setAdapter(adapter);

    }

    /**
     * Offers the catch-up purchase at end_money, not the start_money shown as the price on the
     * page. The balance check uses the money value stored in UserPrefs, 0 when absent, and a
     * balance equal to the cost is enough.
     */
    private void showBuyDialog(ClassroomDetailsItemResponse.ClassroomData data) {
        int cost = data.getEnd_money();
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("课程未购买，补课需 " + cost + " 力量")
                .setPositiveButton("去购买", (dialog, which) -> {
                    SharedPreferences userPrefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
                    int money = userPrefs.getInt("money", 0);
                    if (money < cost) {
                        // 余额不足
                        new AlertDialog.Builder(this)
                                .setTitle("余额不足")
                                .setMessage("当前余额：" + money + "，是否前往充值？")
                                .setPositiveButton("去充值", (d, w) -> {
                                    // Starts recharge without finishing this activity, so going
                                    // back returns here.
                                    Intent toRecharge = new Intent(this, MyRechargeActivity.class);
                                    startActivity(toRecharge);
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        // 余额足够，可以执行后续操作，如购买课程
                        int user_id = userPrefs.getInt("id", 0);
                        String token = userPrefs.getString("token", "");
                        // Sends the id from the saved classroom details, not classId from the
                        // intent.
                        buyClassroom(user_id, token, data.getId());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Posts the purchase with the stored credentials. On success only hasBought and the grid
     * change; the stored balance is left as it was.
     */
    private void buyClassroom(int userId, String token, int classroomId) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        params.put("token", token);
        params.put("id", String.valueOf(classroomId));

        String baseUrl = GlobalConfig.getInstance().getBaseUrl();
        String url = baseUrl + "classroom/buyclassroom";

        OkHttpUtils.sendRequest(url, "POST", params,null, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When failOnErrorStatus returns true, the handler stops without reading the body
                // or touching the views.
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                String responseData = response.body().string();
                Gson gson = new Gson();
                MyInfoResponse result = gson.fromJson(responseData, MyInfoResponse.class);

                runOnUiThread(() -> {
                    // Code 1 means the purchase succeeded. Any other code shows the server's msg
                    // and leaves hasBought unchanged; an empty reply shows the network message.
                    if (result != null && result.getCode() == 1) {
                        hasBought = true; // 更新已购买状态
                        // Rebinds the grid items after the purchase state changes.
                        adapter.notifyDataSetChanged(); // 刷新RecyclerView
                        Toast.makeText(ClassDetailsActivity.this, "购买成功，课程已解锁", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ClassDetailsActivity.this, result != null ? result.getMsg() : "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // A transport failure only shows a toast, and hasBought keeps its value.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() ->
                        Toast.makeText(ClassDetailsActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
                );
            }
        });
    }

    /**
     * Sets the grid height to one measured row per spanCount items, plus top and bottom padding.
     * With 7 items and 3 columns, items 0, 3 and 6 are measured, giving 3 rows. Each row's height
     * comes from a fresh view holder measured at the full RecyclerView width with unbounded
     * height. An empty adapter gives just the padding.
     */
    private void setRecyclerViewHeightBasedOnChildren(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;

        // 获取每行的列数 X（可通过 LayoutManager 获取）
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // The cast needs the GridLayoutManager set in setupRecyclerView; any other manager would
        // throw a ClassCastException.
        int spanCount = layoutManager.getSpanCount(); // 即 GridLayoutManager 的 spanCount

        for (int i = 0; i < adapter.getItemCount(); i += spanCount) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            View itemView = holder.itemView;

            itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED
            );

            totalHeight += itemView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

        params.height = totalHeight + recyclerView.getPaddingTop() + recyclerView.getPaddingBottom();
        recyclerView.setLayoutParams(params);
    }

    /**
     * Checks in two steps. A missing user id or an empty token goes to login at once, with no
     * request. Otherwise the user info endpoint must answer code 1 before onVerified runs on the
     * main thread; a null reply or any other code also goes to login.
     */
    private void checkLoginStatus(Runnable onVerified) {
        SharedPreferences userPrefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        int userId = userPrefs.getInt("id", 0);
        String token = userPrefs.getString("token", "");

        if (userId == 0 || token.isEmpty()) {
            redirectToLogin("请先登录");
            return;
        }

        String baseUrl = GlobalConfig.getInstance().getBaseUrl();
        String url = baseUrl + "user/myinfo"; // 当前用户信息接口

        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        params.put("token", token);

        OkHttpUtils.sendRequest(url, "POST", params,null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(ClassDetailsActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null body, or a true result from failOnErrorStatus, ends the handler with
                // neither redirect nor onVerified.
                if (response.body() == null || OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                String responseData = response.body().string();

                Gson gson = new Gson();
                MyInfoResponse userInfo = gson.fromJson(responseData, MyInfoResponse.class);

                runOnUiThread(() -> {
                    if (userInfo == null || userInfo.getCode() != 1) {
                        // 用户无权限/token 无效/被顶号
                        redirectToLogin("账号已在其他设备登录");
                    } else {
                        onVerified.run(); // 继续执行业务逻辑
                    }
                });
            }
        });
    }

    /**
     * Finishes this activity after starting the login screen, so going back does not return to an
     * unverified details page.
     */
    private void redirectToLogin(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(ClassDetailsActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Gson fills code and msg from the keys of the same names in the user info and purchase
     * replies. A reply without code leaves it 0, which both callers treat as failure.
     */
    public class MyInfoResponse {
        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

    }
}
