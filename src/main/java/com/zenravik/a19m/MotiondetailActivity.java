/*
 * Shows one course's details from the launching Intent and fills two horizontal lists, its
 * chapters and related courses, from two POST requests keyed by the course id. The play button and
 * the save menu action both go through requestVideoUrl with a type, "zxbf" or "xz". A user id of 0
 * opens the login screen, and a course not yet bought (is_buy parsed as 0) stores the type in
 * pendingType and asks to buy. After a successful buyMotion, is_buy becomes "1", an OK result
 * carrying the id is set, and the stored type resumes through doGetVideoUrl. doGetVideoUrl fetches
 * a play address and then a download address before opening the player or the download dialog.
 */
package com.zenravik.a19m;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zenravik.a19m.Adapter.MotionRandAdapter;
import com.zenravik.a19m.Adapter.TeachListAdapter;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.Utils.UserSessionManager;
import com.zenravik.a19m.Utils.VideoDownloadDialog;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.ContentItemResponse;
import com.zenravik.a19m.response.ItemResponse;
import com.zenravik.a19m.response.MotionTeachDataResponse;
import com.zenravik.a19m.response.MotionTeachResponse;
import com.zenravik.a19m.response.SendcodeResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MotiondetailActivity  extends AppCompatActivity {
    private TeachListAdapter adapter;
    /**
     * Same list instance handed to TeachListAdapter; it is cleared and refilled only inside a post
     * to the main thread, then the adapter is notified.
     */
    private List<MotionTeachDataResponse> teachList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Same list instance handed to MotionRandAdapter, updated the same way as teachList.
     */
    private List<ContentItemResponse> randList = new ArrayList<>();
    private RecyclerView xgRecyclerView;
    private MotionRandAdapter randAdapter;
    /**
     * Price text from the Intent, shown in the money view and put into the purchase dialog's
     * message; getStringExtra gives null when the extra is absent.
     */
    private String money;
    private int courseId;
    private String is_buy;                //是否购买
    /**
     * Set just before the purchase dialog opens and cleared once a successful purchase resumes it;
     * cancelling the dialog leaves it set until the next unbought request overwrites it.
     */
    private String pendingType = null; // 用于暂存点击“下载”或“播放”的类型（"zxbf"/"xz"）

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.motion_detail);

        // 1. 获取 Intent 中的数据
        Intent intent = getIntent();
        // courseId is the course id for every request on this screen and for the result sent back
        // after a purchase.
        courseId = intent.getIntExtra("id", 0);
        String content = intent.getStringExtra("content");
        String videoDuration = intent.getStringExtra("video_duration");
        money = intent.getStringExtra("money");
        String buyNum = intent.getStringExtra("buy_num");
        String cover = intent.getStringExtra("cover");
        // Kept as a string: requestVideoUrl parses it with Integer.parseInt, and buyMotion sets it
        // to "1" after a successful purchase.
        is_buy = intent.getStringExtra("is_buy");

        // 2. 显示 video_duration、money、buy_num
        TextView durationTextView = findViewById(R.id.video_duration);
        durationTextView.setText(videoDuration);

        TextView moneyTextView = findViewById(R.id.money);
        moneyTextView.setText(money);

        TextView buyNumTextView = findViewById(R.id.buy_num);
        buyNumTextView.setText(buyNum);

        ImageView imageView = findViewById(R.id.iv_cover);
        // Glide loads the cover URL asynchronously into the view, tied to the view's context.
        Glide.with(imageView.getContext()).load(cover).into(imageView);

        // 3. 设置 Toolbar 和标题
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 显示返回按钮
            getSupportActionBar().setDisplayShowTitleEnabled(false); // 隐藏默认标题
        }

        // 4. 设置自定义标题
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // Replaces the default title hidden above, so the toolbar shows the course content text.
        toolbarTitle.setText(content); // 设置标题为 content 的值

        // 课程章节列表
        recyclerView = findViewById(R.id.teachRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the list itself, so getMotionTeach only has to refill the list and call
        // notifyDataSetChanged.
        adapter = new TeachListAdapter(teachList);
        recyclerView.setAdapter(adapter);

        // Sent after the adapter is attached, so the reply finds an adapter ready to notify.
        getMotionTeach(courseId); //调用课程章节接口

        //相关课程
        xgRecyclerView = findViewById(R.id.xgRecyclerView);
        LinearLayoutManager xgLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        xgRecyclerView.setLayoutManager(xgLayoutManager);
        randAdapter = new MotionRandAdapter(this, randList);
        xgRecyclerView.setAdapter(randAdapter);
        // Independent of the chapter request; the two replies may arrive in either order.
        getRandData(courseId);  //获取相关课程接口方法
        // 绑定“播放”按钮（btn_save）点击事件
        Button btnSave = findViewById(R.id.btn_save);
        // Play uses the same gate as download, with type "zxbf", so the login and purchase checks
        // run before any address is requested.
        btnSave.setOnClickListener(v -> {
            requestVideoUrl("zxbf");
        });
    }

    //获取章节
    private void getMotionTeach(int id) {
        // A new client is built for each call; the course id travels as the form field id.
        OkHttpClient client = new OkHttpClient();

        String baseUrl = GlobalConfig.getInstance().getBaseUrl();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id", Integer.toString(id)); // 添加课程 id 到表单数据

        Request request = new Request.Builder()
                .url(baseUrl + "androidapi/getmotionteach")
                .post(formBuilder.build())
                .build();

        // OkHttp calls back on a worker thread, so the list is changed and the adapter notified
        // through post() on the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only printed; the chapter list keeps what it had, which is empty on
                // first load.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status or missing body is skipped without notice; the response is
                // still closed below.
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    Gson gson = new Gson();
                    MotionTeachResponse responseData = gson.fromJson(responseBody, MotionTeachResponse.class);
                    // Only code 1 replaces the list; any other code leaves the current chapters in
                    // place.
                    if (responseData.getCode() == 1) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                teachList.clear();
                                // 清空现有数据
                                teachList.addAll(responseData.getData());
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                // Closing releases the connection in every path that returns normally from this
                // callback.
                response.close();
            }
        });
    }

    //获取相关课程
    private void getRandData(int id) {
        // Same request pattern as getMotionTeach, sent to the related-course endpoint.
        OkHttpClient client = new OkHttpClient();
        String baseUrl = GlobalConfig.getInstance().getBaseUrl();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id", Integer.toString(id)); // 添加课程 id 到表单数据

        Request request = new Request.Builder()
                .url(baseUrl + "motion/getrandomclass")
                .post(formBuilder.build())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    Gson gson = new Gson();
                    ItemResponse responseData = gson.fromJson(responseBody, ItemResponse.class);
                    if (responseData.getCode() == 1) {
                        xgRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                randList.clear();
                                // 清空现有数据
                                randList.addAll(responseData.getData().getContent());
                                randAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
                response.close();
            }
        });
    }

    // 创建菜单并绑定下载按钮
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item comes from the motion_course_detail menu resource.
        getMenuInflater().inflate(R.menu.motion_course_detail,menu);
        View v = menu.findItem(R.id.action_save).getActionView();
        if (v != null) {
            // A custom action view takes taps itself, so they do not reach onOptionsItemSelected;
            // this listener makes both paths end in saveCourseData.
            v.setOnClickListener(view ->saveCourseData());
        }
        return true;
    }

    // 监听返回按钮和下载按钮点击事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish(); // 返回上一级
            return true;
        }

        if (item.getItemId() == R.id.action_save) {
            // 下载：未购买（is_buy == "0"）时会弹出“购买教程”对话框
            saveCourseData();
            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 下载视频：先判断 is_buy，未购买则弹出购买对话框，已购买则先获取 video_url、download_url，再按 type 处理
     */
    private void saveCourseData() {
            // Download uses type "xz"; the login and purchase checks happen in requestVideoUrl.
            requestVideoUrl("xz");
    }

    /**
     * Sends the purchase with the stored user id and token; on code 1 marks the course bought and
     * resumes any stored play or download request.
     */
    private void buyMotion() {
        // 1）先从 SharedPreferences 读取用户身份
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        int userId = prefs.getInt("id", 0);
        String token = prefs.getString("token", "");

        // 2）若未登录，跳转到登录页并结束当前方法
        if (userId == 0 || "".equals(token)) {
            // A missing user id or an empty token sends the user to login; nothing is requested.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }
        // 3) 构建请求
        String urlString = GlobalConfig.getInstance().getBaseUrl() + "motion/buyclass";
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        params.put("token", token);
        params.put("id", String.valueOf(courseId));

        // The course id goes as id next to user_id and token; every UI change in the callbacks
        // below goes through runOnUiThread.
        OkHttpUtils.sendRequest(urlString, "POST", params, null, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    System.out.println(responseData);

                    Gson gson = new Gson();
                    SendcodeResponse sendcodeResponse = gson.fromJson(responseData, SendcodeResponse.class);
                    if (sendcodeResponse == null) {
                        // An empty reply is shown as a failed request.
                        runOnUiThread(()-> Toast.makeText(MotiondetailActivity.this, "\u8bf7\u6c42\u5931\u8d25",Toast.LENGTH_SHORT).show());
                        return;
                    }
                    String msg = sendcodeResponse.getMsg();
                    System.out.println(msg);
                    // Code 1 means the purchase went through; any other code is passed on with the
                    // server's message.
                    if (sendcodeResponse.getCode()==1){
                        runOnUiThread(() -> {
                            // With is_buy at "1", later requests on this screen skip the purchase
                            // dialog; the result Intent carries id and is_buy 1 so the caller can
                            // update its own copy.
                            is_buy = "1";
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("id", courseId);
                            resultIntent.putExtra("is_buy", 1);
                            setResult(RESULT_OK, resultIntent);
                            // pendingType was stored by requestVideoUrl before the dialog;
                            // clearing it after resuming keeps a later purchase from replaying it.
                            if(pendingType != null){
                                doGetVideoUrl(pendingType);
                                pendingType = null;
                            }
                        });
                    }else {
                        // UserSessionManager receives the server message for every non-1 code.
                        UserSessionManager.handleMessage(MotiondetailActivity.this, sendcodeResponse.getMsg());
                    }
                } else {
                    // A non-2xx status or missing body gets the same toast as an empty reply.
                    runOnUiThread(()-> Toast.makeText(MotiondetailActivity.this, "\u8bf7\u6c42\u5931\u8d25",Toast.LENGTH_SHORT).show());
                }
                // Closed on both the success and error-status paths; the early return for an empty
                // reply skips it.
                response.close();
            }
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures show a separate toast and change no state.
                runOnUiThread(()-> Toast.makeText(MotiondetailActivity.this, "\u7f51\u7edc\u9519\u8bef", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * 统一请求 video_url/download_url 的入口
     * @param type "zxbf"（在线播放）或 "xz"（下载）。用于判断流程，未购买时也需保留，以便购买成功后继续执行对应流程
     */
    private void requestVideoUrl(String type) {
        // Only the user id is checked here; the token is read later in doGetVideoUrl.
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        int userId = prefs.getInt("id", 0);
        if(userId == 0){
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        // 如果 is_buy == "0"，说明未购买，弹出购买对话框
        if (Integer.parseInt(is_buy)  == 0) {
            // 暂存 type，以便购买成功后执行
            pendingType = type;
            // The message joins the price text into the prompt; the positive button calls
            // buyMotion, the negative one only dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("\u8d2d\u4e70\u6559\u7a0b")
                    .setMessage("\u5f53\u524d\u672a\u8d2d\u4e70\uff0c\u8d2d\u4e70\u9700" + money + "\u529b\u91cf")
                    .setPositiveButton("\u786e\u5b9a", (dialog, which) -> buyMotion())  // 调用“购买”接口
                    .setNegativeButton("\u53d6\u6d88", null)
                    .show();
            // Stops here so no address is requested until a purchase succeeds and resumes the
            // stored type.
            return;
        }

        // 已购买，直接调用接口获取 video_url 与 download_url

        doGetVideoUrl(type);
    }

    /**
     * 真正去获取 video_url 和 download_url 的实现，userId、token 从 SharedPreferences 读取
     */
    private void doGetVideoUrl(String type) {
        // Both requests below share user_id, token and class_id and differ only in the type field,
        // "zxbf" or "xz", whatever type this call was given.
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        int userId = prefs.getInt("id", 0);
        String token = prefs.getString("token", "");

        // 构造 OkHttp 请求
        OkHttpClient client = new OkHttpClient();

        // 1. 拼接播放地址请求的 form body
        RequestBody playFormBody = new FormBody.Builder()
                .add("user_id", String.valueOf(userId))
                .add("token", token)
                .add("class_id", String.valueOf(courseId))
                .add("type", "zxbf")
                .build();

        // 2. 创建 POST 请求
        Request playRequest = new Request.Builder()
                .url(GlobalConfig.getInstance().getBaseUrl() + "motion/getvideourl")
                .post(playFormBody)
                .build();

        // Built up front so the play reply's callback can send it straight away.
        RequestBody downloadFormBody = new FormBody.Builder()
                .add("user_id", String.valueOf(userId))
                .add("token", token)
                .add("class_id", String.valueOf(courseId))
                .add("type", "xz")
                .build();

        // 2. 创建 POST 请求
        Request downloadRequest = new Request.Builder()
                .url(GlobalConfig.getInstance().getBaseUrl() + "motion/getvideourl")
                .post(downloadFormBody)
                .build();


        // 3. 异步发起请求
        client.newCall(playRequest).enqueue(new Callback() {
            // A failed play request ends the flow with a toast; the download request is never
            // sent.
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> Toast.makeText(MotiondetailActivity.this, "\u8bf7\u6c42\u64ad\u653e\u5730\u5740\u5931\u8d25", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                // 处理接口响应：response 中包含 { code, msg, data: { video_url } }
                if (response.isSuccessful() && response.body() != null) {
                    String respStr = response.body().string();
                    GetClassVideoResponse result = new Gson().fromJson(respStr, GetClassVideoResponse.class);

                    // Any code other than 1 stops here and shows the server's msg instead.
                    if (result.getCode() == 1) {
                        // The returned address gets the session appended after an ampersand: with
                        // token t, user 7 and course 12 it ends in &token=t&user_id=7&class_id=12.
                        String videoUrl = result.getData().getVideo_url() + "&token="+token+"&user_id="+userId+"&class_id="+courseId;
                        // The download request is sent only from inside a successful play reply,
                        // so the two calls run one after the other and both addresses are known
                        // before the UI step.
                        client.newCall(downloadRequest).enqueue(new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                // A network failure here shows a toast and skips the UI step, so
                                // neither the player nor the dialog opens.
                                runOnUiThread(() -> Toast.makeText(MotiondetailActivity.this, "\u8bf7\u6c42\u4e0b\u8f7d\u5730\u5740\u5931\u8d25", Toast.LENGTH_SHORT).show());
                            }
                            @Override
                            public void onResponse(@NonNull Call call, @NonNull final Response downloadResponse) throws IOException {
                                // Stays null on an error status, a missing body or a code other
                                // than 1; the UI step still runs, so the player or the dialog can
                                // receive null.
                                String fetchedDownloadUrl = null;
                                if (downloadResponse.isSuccessful() && downloadResponse.body() != null) {
                                    String downloadRespStr = downloadResponse.body().string();
                                    GetClassVideoResponse downloadResult = new Gson().fromJson(downloadRespStr, GetClassVideoResponse.class);

                                    if (downloadResult.getCode() == 1) {
                                        // 拿到正确的 download_url
                                        fetchedDownloadUrl = downloadResult.getData().getVideo_url() + "&token="+token+"&user_id="+userId+"&class_id="+courseId ;
                                    }
                                }
                                downloadResponse.close();
                                // Copied into a local that is never reassigned so the lambda below
                                // can capture it.
                                String download_url = fetchedDownloadUrl;
                                // 在主线程中根据 type 决定跳转或弹对话框
                                runOnUiThread(() -> {
                                    // "zxbf" opens the player with both addresses; "xz" opens the
                                    // download dialog; any other type does nothing.
                                    if ("zxbf".equals(type)) {
                                        // 播放视频：打开播放页面，并传递 video_url
                                        Intent playIntent = new Intent(MotiondetailActivity.this, MotionPlayActivity.class);
                                        playIntent.putExtra("video_url", videoUrl);
                                        playIntent.putExtra("download_url", download_url);
                                        startActivity(playIntent);
                                    } else if ("xz".equals(type)) {
                                        // 下载视频：弹出下载对话框，并传递 download_url
                                        VideoDownloadDialog dialog = new VideoDownloadDialog(
                                                MotiondetailActivity.this,
                                                download_url
                                        );
                                        dialog.show();
                                    }
                                });
                            }
                        });

                    } else {
                        runOnUiThread(() -> Toast.makeText(MotiondetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show());
                    }
                }
                // Closing releases the play connection; the download response is closed in its own
                // callback.
                response.close();
            }
        });
    }

    /**
     * 接口返回结构
     */
    public static class GetClassVideoResponse {
        /**
         * Gson fills these fields by name from the reply's code, msg and data keys.
         */
        private int code;
        private String msg;
        private Data data;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public Data getData() {
            return data;
        }

        /**
         * Play and download replies both carry their address in video_url.
         */
        public static class Data {
            private String video_url;

            public String getVideo_url() {
                return video_url;
            }

        }
    }

}
