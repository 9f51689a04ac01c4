/*
 * Shows the user's favourite posts from dynamic/getdynamicstowlist. Page 1 is loaded on start, on
 * swipe-to-refresh and on return to the screen, and the next page is loaded when scrolling stops
 * near the end. loadPage builds its own form POST on a static client and posts each reply to the
 * UI thread with recyclerView.post. There it updates itemList, currentPage, totalPage and the
 * adapter's loading and has-more flags. isLoading holds back scroll-triggered loads while one is
 * pending, and refreshCount tags every request so that replies older than the latest page-1 load
 * are ignored.
 */
package com.zenravik.a19m;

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
import com.zenravik.a19m.Adapter.StowDynamicAdapter;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.MyDynamicDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The user's favourite posts in a 3-column grid, paged like MyDynamicActivity. Coming back from a
 * post reloads the first page, so a post no longer favourited leaves the list.
 */
public class StowDynamicListActivity extends AppCompatActivity {
    /**
     * One client shared by every request of this class, kept static so it is not rebuilt per
     * activity.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private RecyclerView recyclerView;
    private StowDynamicAdapter adapter;
    private List<MyDynamicDataResponse.ContentR.ItemR> itemList = new ArrayList<>();
    /**
     * The last page whose reply was applied; loadNextPage requests currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * Taken from page 1's total_page. It stays 1 until a page-1 reply with data arrives, so no
     * later page is requested before then.
     */
    private int totalPage = 1;
    /**
     * Set when any request is sent and cleared by the reply or failure of the current refresh
     * generation. Only the scroll listener checks it; refreshes and onRestart load regardless.
     */
    private boolean isLoading = false;
    /** Counts page-1 loads, so that a page sent before a reload is dropped when it answers. */
    private int refreshCount = 0;
    /**
     * Used only to hide the swipe spinner after a delay.
     */
    private Handler mHandler = new Handler();
    /**
     * Read once in onCreate, then sent with every page request and passed to each post that is
     * opened.
     */
    private int userId;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stow_dynamic_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // A missing id reads as 0 and a missing token as an empty string; both are sent as they
        // are.
        userId = prefs.getInt("id", 0);
        token = prefs.getString("token", "");

        recyclerView = findViewById(R.id.myStowDynamicRecyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the notify calls redraw items without change animations.
        recyclerView.setItemAnimator(null);
        adapter = new StowDynamicAdapter(itemList);
        recyclerView.setAdapter(adapter);
        // The footer (view type 1) takes the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every other item takes one of the 3 columns, so three posts fill a row.
                return adapter.getItemViewType(position) == 1 ? 3 : 1;
            }
        });
        loadPage(1);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads only when scrolling has stopped, no load is pending and the last visible
                // position is within 12 of the end. For example, with getItemCount() 30 the
                // trigger is position 18 or later.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 12) {
                    loadNextPage();
                }
            }
        });

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is hidden after 500 ms whether or not the reload has answered yet.
            mHandler.postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 500);
            // Because this is page 1, any page still in flight becomes stale and its reply is
            // ignored.
            loadPage(1);
        });

        adapter.setOnItemClickListener(item -> {
            // A post of type "image" opens the image pager with its image list; any other type
            // opens the video player.
            if ("image".equals(item.getType())) {
                Intent intent = new Intent(this, ImagePagerActivity.class);
                intent.putStringArrayListExtra("images", new ArrayList<>(item.getImages()));
                intent.putExtra("is_stow", item.getIs_stow());
                intent.putExtra("dynamic_id", item.getId());
                intent.putExtra("user_id", userId);
                intent.putExtra("needBuy", false);
                intent.putExtra("token", token);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PlayVideoActivity.class);
                // The user id key here is userid, not user_id as in the image branch; each key is
                // kept as written.
                intent.putExtra("userid", userId);
                intent.putExtra("token", token);
                intent.putExtra("id", item.getId());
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
    protected void onRestart() {
        super.onRestart();
        // Back from a post: the favourite may have been cancelled there.
        loadPage(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadNextPage() {
        // Once the last known page is reached, only the footer is updated and no request is sent.
        if (currentPage >= totalPage) {
            adapter.setHasMore(false);
            return;
        }
        loadPage(currentPage + 1);
    }

    /**
     * Page 1 replaces the list and takes the page count; a later page is appended. An empty page
     * ends paging. An error status is handled as a failure.
     */
    private void loadPage(int page) {
        // A page-1 load starts a new generation, and later pages carry the current one. For
        // example, page 2 is sent while the count is 1, then a pull to refresh raises it to 2;
        // when page 2 answers, 1 != 2, so it is dropped.
        int sentAt = page == 1 ? ++refreshCount : refreshCount;
        // Set for every page, including a refresh, so scrolling cannot start another load until
        // this one settles.
        isLoading = true;
        adapter.setLoading(true);

        RequestBody body = new FormBody.Builder()
                .add("page", String.valueOf(page))
                .add("token", token)
                .add("user_id", String.valueOf(userId))
                .build();
        Request request = new Request.Builder()
                .url(GlobalConfig.getInstance().getBaseUrl() + "dynamic/getdynamicstowlist")
                .post(body)
                .build();

        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status goes to onFailure below, which clears the loading state of the
                // current generation.
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                String json = response.body() != null ? response.body().string() : "";
                // dataResponse, its data and its content may each be null; the posted block checks
                // each one before use.
                MyDynamicDataResponse dataResponse = new Gson().fromJson(json, MyDynamicDataResponse.class);

                // All list and paging state is changed only on the main thread, through this post.
                recyclerView.post(() -> {
                    // A stale reply changes nothing, so isLoading stays with the newer request
                    // that is still pending.
                    if (sentAt != refreshCount) return;
                    isLoading = false;
                    adapter.setLoading(false);
                    MyDynamicDataResponse.ContentR data = dataResponse != null ? dataResponse.getData() : null;
                    List<MyDynamicDataResponse.ContentR.ItemR> newItems = data != null ? data.getContent() : null;
                    // Page 1 clears the list even when it brings no posts. If every favourite was
                    // removed, the grid ends up empty, and totalPage falls back to 1 when data is
                    // missing.
                    if (page == 1) {
                        itemList.clear();
                        if (newItems != null) itemList.addAll(newItems);
                        adapter.notifyDataSetChanged();
                        totalPage = data != null ? data.getTotal_page() : 1;
                    } else if (newItems != null) {
                        // A later page with posts is appended through the adapter; a page with no
                        // content adds nothing.
                        adapter.addData(newItems);
                    }
                    // Advances even when the page was empty, so the next scroll asks for the page
                    // after it.
                    currentPage = page;
                    // For example, page 2 of 5 with ten posts shows more; page 5 of 5, or any page
                    // with a null or empty list, does not.
                    adapter.setHasMore(page < totalPage && newItems != null && !newItems.isEmpty());
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On failure, only the loading flags are cleared. currentPage is unchanged, so the
                // next idle scroll requests the same page again.
                recyclerView.post(() -> {
                    if (sentAt != refreshCount) return;
                    isLoading = false;
                    adapter.setLoading(false);
                });
            }
        });
    }
}
