/*
 * Shows a three-column grid of items from dynamic/getdynamicbuylist, paged with the user id and
 * token read once in onCreate. fetchData loads page 1 on start and on pull to refresh and replaces
 * the list; loadNextPage, started when scrolling stops within 12 items of the end, appends the
 * following page. Both share isLoading, currentPage, totalPage and refreshCount, which the
 * callbacks change only inside recyclerView.post on the main thread. Tapping an image item opens
 * an image pager with its images, and any other type opens the video player.
 */
package com.zenravik.a19m;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.zenravik.a19m.Adapter.MyDynamicAdapter;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.MyDynamicDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MyDynamicActivity extends AppCompatActivity {
    /**
     * One client for every instance of this screen; the pool keeps up to 5 idle connections for 5
     * minutes, so page requests can reuse them.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
            .build();

    private RecyclerView recyclerView;
    private MyDynamicAdapter adapter;
     /**
      * Same list instance given to MyDynamicAdapter; fetchData clears and refills it, while later
      * pages go through adapter.addData.
      */
     private List<MyDynamicDataResponse.ContentR.ItemR> itemList = new ArrayList<>();
    /**
     * currentPage is the last page asked for; totalPage is set only from the page 1 reply and is 1
     * until then.
     */
    private int currentPage = 1;
    private int totalPage = 1;
    /**
     * Blocks a second next-page request while one is in flight; fetchData sets it but does not
     * check it.
     */
    private boolean isLoading = false;
    /** Counts refreshes, so that a next page sent before a refresh is dropped when it answers. */
    private int refreshCount = 0;
    /**
     * Built on the main thread, so the delayed spinner task runs there.
     */
    private Handler mHandler = new Handler();


    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dynamic);

        // 初始化Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // 获取SharedPreferences实例
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // Read once; the same values are captured by the scroll, refresh and image-click handlers
        // below.
        int userId = prefs.getInt("id", 0);
        String token = prefs.getString("token", "");
        // 初始化RecyclerView
        recyclerView = findViewById(R.id.myDynamicRecyclerView);
        // Three columns; the span lookup below decides how many each position uses.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

        // 预加载配置优化
        layoutManager.setInitialPrefetchItemCount(9); // 预加载3行数据
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(6); // 缓存足够多的视图
        recyclerView.setItemAnimator(null); // 禁用动画提升性能

        adapter = new MyDynamicAdapter(this, itemList);
        recyclerView.setAdapter(adapter);

        // 设置跨度查找器
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 安全检查
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Before an adapter is attached, every position takes a single cell.
                if (adapter == null) return 1;

                // The footer takes all 3 spans so it fills a full row. Every other type takes one
                // cell.
                switch (adapter.getItemViewType(position)) {
                    case MyDynamicAdapter.TYPE_FOOTER: // 占满整行
                        return 3;
                    case MyDynamicAdapter.TYPE_ITEM:
                    default:
                        return 1;
                }
            }
        });
        // 加载第一页数据
        fetchData(userId, token);

        // 滚动监听优化
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 在静止状态检测是否需要加载
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = adapter.getItemCount();

                    // 提前12个item开始加载（约4行）
                    if (!isLoading && lastVisibleItem >= totalItemCount - 12) {
                        // With 30 items, stopping with position 18 or later visible starts the
                        // next page, since 30 - 12 = 18; loadNextPage rechecks isLoading and
                        // whether pages remain.
                        loadNextPage(userId, token);
                    }
                }
            }
        });

        // 添加SwipeRefreshLayout
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The spinner hides after 500 ms whether or not the reply has come; fetchData raises
        // refreshCount so a next page still in flight is dropped.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 设置至少显示500ms加载动画
            mHandler.postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 500);
            // 刷新数据
            fetchData(userId, token);
        });

        // 点击事件
        adapter.setOnItemClickListener(item -> {
            // Video taps reread the stored id and token at click time, while image taps use the
            // values captured in onCreate.
            SharedPreferences currentPrefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
            if ("image".equals(item.getType())) {
                Intent intent = new Intent(this, ImagePagerActivity.class);
                // Copied into an ArrayList because putStringArrayListExtra takes that type.
                intent.putStringArrayListExtra("images", new ArrayList<>(item.getImages()));
                intent.putExtra("is_stow", item.getIs_stow());
                intent.putExtra("dynamic_id", item.getId());
                intent.putExtra("user_id", userId);
                intent.putExtra("needBuy", false);
                intent.putExtra("token", token);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PlayVideoActivity.class);
                intent.putExtra("userid", currentPrefs.getInt("id", 0));
                intent.putExtra("token", currentPrefs.getString("token", ""));
                intent.putExtra("id",item.getId());
                intent.putExtra("cover", item.getCover());
                intent.putExtra("needBuy", false);
                intent.putExtra("is_stow", item.getIs_stow());
                intent.putExtra("width", item.getWidth());
                intent.putExtra("height", item.getHeight());
                startActivity(intent);
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the system back action.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 加载第一页数据（下拉刷新时调用）
     */
    private void fetchData(int userId, String token) {
        // Resets to page 1 without checking isLoading, so a refresh can start while a next page is
        // loading; the raised refreshCount marks that page's reply as stale.
        currentPage = 1;
        refreshCount++;
        isLoading = true;
        // The adapter shows its loading state until the reply or failure clears it.
        adapter.setLoading(true);

        RequestBody body = new FormBody.Builder()
                .add("page", "1")
                .add("token", token)
                .add("user_id", String.valueOf(userId))
                .build();

        Request request = new Request.Builder()
                .url(GlobalConfig.getInstance().getBaseUrl() + "dynamic/getdynamicbuylist")
                .post(body)
                .build();

        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status is handled as a failure.
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                // A missing body becomes an empty string.
                String json = response.body() != null ? response.body().string() : "";

                Gson gson = new Gson();
                // Gson returns null for an empty string; the checks below treat that as no items
                // and one page.
                MyDynamicDataResponse dataResponse = gson.fromJson(json, MyDynamicDataResponse.class);

                // 在解析数据后
                recyclerView.post(() -> {
                    isLoading = false;
                    adapter.setLoading(false);
                    itemList.clear();  // 清空原有数据
                    if (dataResponse != null && dataResponse.getData() != null) {
                        if (dataResponse.getData().getContent() != null) {
                            itemList.addAll(dataResponse.getData().getContent()); // 添加新数据
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Falls back to 1 without data; with total_page 3 and currentPage 1, hasMore
                    // is set true.
                    totalPage =
                            dataResponse != null && dataResponse.getData() != null
                                    ? dataResponse.getData().getTotal_page()
                                    : 1;
                    adapter.setHasMore(currentPage < totalPage);
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed first page only clears the loading state; the current items stay.
                recyclerView.post(() -> {
                    isLoading = false;
                    adapter.setLoading(false);
                });
            }
        });
    }

    /**
     * 加载下一页数据
     */
    private void loadNextPage(int userId, String token) {
        // Guards against a second request racing the first.
        if (isLoading) return;
        // Nothing left to fetch: the adapter is told so and no request is sent.
        if (currentPage >= totalPage) {
            adapter.setHasMore(false);
            return;
        }

        isLoading = true;
        adapter.setLoading(true);
        // The page number advances before sending, and goes back if the page fails. With
        // totalPage 3, two loads bring currentPage to 3, and the second one turns off hasMore.
        currentPage++;
        // Captured so the reply can tell whether fetchData ran in between.
        int sentAt = refreshCount;

        RequestBody body = new FormBody.Builder()
                .add("page", String.valueOf(currentPage))
                .add("token", token)
                .add("user_id", String.valueOf(userId))
                .build();

        Request request = new Request.Builder()
                .url(GlobalConfig.getInstance().getBaseUrl() + "dynamic/getdynamicbuylist")
                .post(body)
                .build();

        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                String json = response.body() != null ? response.body().string() : "";
                Gson gson = new Gson();
                MyDynamicDataResponse dataResponse = gson.fromJson(json, MyDynamicDataResponse.class);

                recyclerView.post(() -> {
                    // A refresh since this page was sent has replaced the list and the paging.
                    if (sentAt != refreshCount) return;
                    // Only a reply from the current refresh generation releases the loading state.
                    isLoading = false;
                    adapter.setLoading(false);
                    List<MyDynamicDataResponse.ContentR.ItemR> newItems = dataResponse != null && dataResponse.getData() != null
                            ? dataResponse.getData().getContent() : null;
                    // An empty or missing page ends paging even when currentPage is still below
                    // totalPage.
                    if (newItems != null && !newItems.isEmpty()) {
                        adapter.addData(newItems);
                        // 当前页等于总页数时表示没有更多数据
                        if (currentPage >= totalPage) {
                            adapter.setHasMore(false);
                        }
                    } else {
                        adapter.setHasMore(false);
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                recyclerView.post(() -> {
                    if (sentAt != refreshCount) return;
                    // Undoing the increment makes the next scroll ask for the same page again; a
                    // stale failure skips this because fetchData has already reset the page.
                    currentPage--;
                    isLoading = false;
                    adapter.setLoading(false);
                });
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
