/*
 * Shows one selected month's entries as a paged list of date groups, each holding items. Pages are
 * fetched by POST with the stored user id and token. Selecting a month loads page 1, scrolling
 * near the end requests the next page, and a swipe reloads page 1 after a delay. Each load cancels
 * the previous call and takes a new request id, so only the newest request's callbacks change
 * currentpage, isLoading, hasMore and the list. Tapping an item first passes a login check. A
 * purchased item opens directly; any other item opens only after a price dialog. The opened
 * screen's result then updates that item's flags and redraws its date group.
 */
package com.zenravik.a19m.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenravik.a19m.Adapter.SoundDynamicAdapter;
import com.zenravik.a19m.ImagePagerActivity;
import com.zenravik.a19m.MyRechargeActivity;
import com.zenravik.a19m.PlayVideoActivity;
import com.zenravik.a19m.R;
import com.zenravik.a19m.Utils.LoginHelper;
import com.zenravik.a19m.Utils.ParamUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.DynamicItemDateArrItemResponse;
import com.zenravik.a19m.response.DynamicItemDateArrResponse;
import com.zenravik.a19m.response.DynamicResponse;
import com.zenravik.a19m.response.MonthResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The two PageVisibility callbacks at the end have empty bodies, so visibility changes do nothing
 * here.
 */
public class DynamicFragment  extends Fragment implements PageVisibility{
    private SoundDynamicAdapter dataAdapter;
    private List<DynamicItemDateArrResponse> dataList=new ArrayList<>();
    private RecyclerView rvData;
    /**
     * The page of the latest request. The scroll listener raises it before loading, a successful
     * response sets it to the page it served, and each failure path lowers it again with a floor
     * of 1.
     */
    private int currentpage = 1;
    /**
     * Stays 0 until the first successful response. After each success it is compared with
     * currentpage to decide whether paging stops.
     */
    private int total_page = 0;
    private LinearLayoutManager layoutManager;
    /**
     * hasMore and isLoading together gate the scroll loader. A load starts only while hasMore is
     * true and isLoading is false.
     */
    private boolean hasMore = true;
    private boolean isLoading = false;
    private DynamicItemDateArrItemResponse pendingItem;

    // 当前可取消的加载请求
    private volatile Call currentLoadCall = null;
    // 单独的 client，用于加载列表
    private final OkHttpClient localHttpClient = new OkHttpClient();
    // 下拉刷新的延时加载
    private final Handler refreshHandler = new Handler();
    /**
     * The month used by scroll loads and by swipe refresh. It is null until a month is selected,
     * and it is set back to null when onMonthSelected receives null.
     */
    private MonthResponse lastSelectedMonthForLoad = null;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dynamic, container, false);
        initViews(view);
        setupRecyclerView();
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 延时100ms
            new Handler().postDelayed(() -> {
                // 停止刷新动画
                swipeRefreshLayout.setRefreshing(false);}, 100);
                // The spinner stops after 100 ms. The reload itself waits a further 500 ms inside
                // reloadAfterSwipe.
                reloadAfterSwipe();
        });
        // Runs only when scrolling comes to rest. With 20 adapter items, a last visible position
        // of 15 or more triggers the next page, because 15 >= 20 - 5.
        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    if (!isLoading && hasMore &&lastVisibleItem >= dataAdapter.getItemCount() - 5)
                    {
                        // isLoading is set here at once, so another idle event cannot start a
                        // second load before this one begins.
                        isLoading = true;
                        dataAdapter.setLoading(true);
                        // The page is raised before the request is sent. If that page fails, the
                        // failure handlers give it back.
                        currentpage++;
                        // 加载下一页数据
                        if (lastSelectedMonthForLoad != null) {
                            loadMoreData(lastSelectedMonthForLoad);
                        }
                    }
                }
            }
        });
        rvData.setItemViewCacheSize(20); // 可以根据 item 复杂度调整
        return view;
    }
    private void initViews(View view) {
        rvData = view.findViewById(R.id.rvData);
    }
    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(requireContext());
        rvData.setLayoutManager(layoutManager);
        // The callback receives a date group and an index into that group's dataArr. It acts on
        // that one item.
        dataAdapter = new SoundDynamicAdapter(dataList, (dynamic, index) -> {
            // When the login check fails, the tap has no further effect.
            if (!LoginHelper.checkLoginAndGuide(requireActivity())) {
                return;
            }
            DynamicItemDateArrItemResponse item =
                    dynamic.getDataArr().get(index);
            if (isPurchased(item)) {
                openContent(item);
            } else {
                showBuyDialog(item);
            }
        });
        rvData.setAdapter(dataAdapter);
    }
    /**
     * Resets the paging state and empties the list immediately, so the old month's rows disappear
     * before page 1 arrives.
     */
    public void onMonthSelected(MonthResponse monthResponse) {
        currentpage = 1;
        isLoading = false;
        dataList.clear();
        dataAdapter.notifyDataSetChanged();
        dataAdapter.setNoMoreData(false);
        if (monthResponse == null) {
            hasMore = false;
            lastSelectedMonthForLoad = null;
            return;
        }
        lastSelectedMonthForLoad = monthResponse;
        hasMore = true;
        loadData(monthResponse, 1);
    }
    private void loadMoreData(MonthResponse monthResponse) {
        loadData(monthResponse, currentpage);
    }
    private final AtomicInteger loadRequestCounter = new AtomicInteger(0);
    /**
     * The counter numbers every load. If requests 3 and 4 are both in flight, only callbacks whose
     * id equals the counter's current value (4) may act.
     */
    private void loadData(MonthResponse monthResponse, int page) {
        if (monthResponse == null) return;

        final int requestId = loadRequestCounter.incrementAndGet(); // 当前请求 id

        // Posted to the main thread, so the adapter is touched there even if a caller runs
        // elsewhere.
        requireActivity().runOnUiThread(() -> {
            isLoading = true;
            dataAdapter.setLoading(true);
        });

        SharedPreferences prefs = requireContext()
                .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        int userId = prefs.getInt("id", 0);
        String token = prefs.getString("token", "");

        // The month's start and end times are sent through ParamUtils.safeNumberParam, together
        // with the same stored id and token used elsewhere in this class.
        FormBody requestBody = new FormBody.Builder()
                .add("sta_time", ParamUtils.safeNumberParam(monthResponse.getSta_time()))
                .add("end_time", ParamUtils.safeNumberParam(monthResponse.getEnd_time()))
                .add("user_id", String.valueOf(userId))
                .add("token", token)
                .add("page", String.valueOf(page))
                .build();

        String baseUrl = GlobalConfig.getInstance().getBaseUrl();
        String url = baseUrl + "dynamic/getdynamelist";

        // 取消旧的请求（如果存在）
        try {
            // Cancelling the previous call makes its onFailure run. That callback then finds a
            // newer request id and returns without touching any state.
            Call oldCall = currentLoadCall;
            if (oldCall != null && !oldCall.isCanceled()) {
                oldCall.cancel();
            }
        } catch (Exception ignored) {}

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // List loads use the fragment's own client. currentLoadCall keeps the newest call so the
        // next load can cancel it.
        Call call = localHttpClient.newCall(request);
        currentLoadCall = call;

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // 若该请求不是最新的，忽略其错误回调
                // Nor is anything left to do once the fragment has left its activity.
                Activity activity = getActivity();
                // A superseded or cancelled request, or a fragment detached from its activity,
                // leaves the state untouched.
                if (requestId != loadRequestCounter.get() || activity == null) return;
                activity.runOnUiThread(() -> {
                    isLoading = false;
                    dataAdapter.setLoading(false);
                    // A failed later page is given back, so the next scroll asks for it again.
                    currentpage = Math.max(1, page - 1);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // 读取 body，然后关闭 response
                String responseData = "";
                // The body is read fully and the response is closed in every case. If reading
                // throws, responseData stays empty, and Gson turns an empty string into null,
                // which is handled below as an unparsable body.
                try {
                    if (response.body() != null) {
                        responseData = response.body().string();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try { response.close(); } catch (Exception ignored) {}
                }

                // 确保这个是最新请求，否则丢弃结果
                // The result is dropped too once the fragment has left its activity.
                Activity activity = getActivity();
                // Staleness is checked again after the body has been read, because a newer load
                // may have started meanwhile.
                if (requestId != loadRequestCounter.get() || activity == null) {
                    return;
                }

                Gson gson = new Gson();
                DynamicResponse parsed = null;
                try {
                    parsed = gson.fromJson(responseData, DynamicResponse.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                DynamicResponse dynamicResponse = parsed;

                // An empty or unparsable body only clears the loading state and gives a later page
                // back. The list is kept.
                if (dynamicResponse == null) {
                    activity.runOnUiThread(() -> {
                        isLoading = false;
                        dataAdapter.setLoading(false);
                        currentpage = Math.max(1, page - 1);
                    });
                    return;
                }

                if (dynamicResponse.getCode() == 1) {
                    // These two fields are written on the network callback thread before the UI
                    // runnable is posted. The check at the end of that runnable therefore sees
                    // this response's values.
                    total_page = dynamicResponse.getData().getTotal_page();
                    currentpage = page;

                    activity.runOnUiThread(() -> {
                        isLoading = false;
                        dataAdapter.setLoading(false);

                        List<DynamicItemDateArrResponse> newData =
                                dynamicResponse.getData().getContent();

                        // Page 1 replaces the whole list, clears the no-more-data footer and
                        // scrolls back to the top. A null content list leaves the list empty.
                        if (page == 1) {
                            hasMore = true;
                            dataAdapter.setNoMoreData(false);

                            dataList.clear();
                            if (newData != null) dataList.addAll(newData);

                            dataAdapter.notifyDataSetChanged();
                            rvData.scrollToPosition(0);

                        } else {
                            // An empty or null later page ends paging and leaves the existing rows
                            // as they are.
                            if (newData == null || newData.isEmpty()) {
                                hasMore = false;
                                dataAdapter.setNoMoreData(true);
                            } else {
                                // Only the appended range is announced. For example, with 10
                                // groups already shown and 5 new ones, the call is
                                // notifyItemRangeInserted(10, 5).
                                int start = dataList.size();
                                dataList.addAll(newData);
                                dataAdapter.notifyItemRangeInserted(start, newData.size());
                            }
                        }

                        // For example, with total_page 3 and currentpage 3, loading stops. A
                        // total_page of 0 also stops paging after page 1.
                        if (currentpage >= total_page) {
                            hasMore = false;
                            dataAdapter.setNoMoreData(true);
                        }
                    });

                } else {
                    // Any code other than 1 only clears the loading state and gives a later page back.
                    activity.runOnUiThread(() -> {
                        isLoading = false;
                        dataAdapter.setLoading(false);
                        currentpage = Math.max(1, page - 1);
                    });
                }
            }
        });
    }

    /**
     * Only an is_buy value of 1 counts as purchased. Any other value leads to the buy dialog.
     */
    private boolean isPurchased(DynamicItemDateArrItemResponse item) {
        return item.getIs_buy() ==1;
    }
    private void showBuyDialog(DynamicItemDateArrItemResponse item) {
        // The price is truncated to an int by the cast. The message and the balance check both use
        // this truncated value.
        int price = (int) item.getMoney();
        new AlertDialog.Builder(requireContext())
                .setTitle("动态")
                .setMessage("查看此动态需要" + price + "力量")
                .setPositiveButton("确定", (dialog, which) -> {
                    SharedPreferences prefs = getActivity()
                            .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
                    int userId = prefs.getInt("id", 0);
                    String token = prefs.getString("token", "");
                    // The balance comes from the stored "money" preference, defaulting to 0. If it
                    // is below the price, the dialog offers recharge and nothing opens.
                    int money = prefs.getInt("money", 0);
                    // 余额不足
                    if (money < price) {
                        new AlertDialog.Builder(requireContext())
                                .setTitle("余额不足")
                                .setMessage("当前余额：" + money + "，是否前往充值？")
                                .setPositiveButton("去充值", (d, w) -> {
                                    startActivity(new Intent(requireContext(),
                                            MyRechargeActivity.class));
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        return;
                    }
                    // 保存待购动态
                    pendingItem = item;

                    // 跳转

                    if ("image".equals(item.getType())) {

                        // The images are copied into an ArrayList because putStringArrayListExtra
                        // needs that type.
                        ArrayList<String> images =
                                new ArrayList<>(item.getImages());
                        Intent intent = new Intent(requireContext(), ImagePagerActivity.class);
                        intent.putStringArrayListExtra("images", images);
                        intent.putExtra("is_stow",item.getIs_stow());
                        intent.putExtra("dynamic_id", item.getId());
                        intent.putExtra("needBuy", true);   // ← 关键
                        // The image viewer reads "user_id" and "dynamic_id", while the video
                        // screen below reads "userid" and "id".
                        intent.putExtra("user_id",userId);
                        intent.putExtra("token",token);
                        // Both content screens and openContent share request code 1001.
                        // onActivityResult handles all of them the same way.
                        startActivityForResult(intent, 1001);
                    } else {

                        Intent intent = new Intent(requireContext(), PlayVideoActivity.class);
                        intent.putExtra("userid",userId);
                        intent.putExtra("id",item.getId());
                        intent.putExtra("token", token);
                        intent.putExtra("needBuy", true); // ← 关键
                        intent.putExtra("is_stow",item.getIs_stow());
                        intent.putExtra("cover",item.getCover());
                        intent.putExtra("width",item.getWidth());
                        intent.putExtra("height",item.getHeight());
                        startActivityForResult(intent, 1001);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    private void openContent(DynamicItemDateArrItemResponse item) {
        // Sends the same extras as the buy path but with needBuy set to false. The user id and
        // token are read from preferences at the moment of the tap.
        SharedPreferences prefs = getActivity()
                .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        if ("image".equals(item.getType())) {

            ArrayList<String> images =
                    new ArrayList<>(item.getImages());
            Intent intent = new Intent(requireContext(), ImagePagerActivity.class);
            intent.putStringArrayListExtra("images", images);
            intent.putExtra("is_stow",item.getIs_stow());
            intent.putExtra("dynamic_id", item.getId());
            intent.putExtra("needBuy", false);   // ← 关键
            intent.putExtra("user_id",prefs.getInt("id", 0));
            intent.putExtra("token",prefs.getString("token", ""));
            startActivityForResult(intent, 1001);
        } else {

            Intent intent = new Intent(requireContext(), PlayVideoActivity.class);
            intent.putExtra("userid",prefs.getInt("id", 0));
            intent.putExtra("id",item.getId());
            intent.putExtra("token", prefs.getString("token", ""));
            intent.putExtra("needBuy", false); // ← 关键
            intent.putExtra("is_stow",item.getIs_stow());
            intent.putExtra("cover",item.getCover());
            intent.putExtra("width",item.getWidth());
            intent.putExtra("height",item.getHeight());
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result that carries data updates the list. Cancelled screens and results with
        // other request codes are ignored.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {

            // A missing dynamic_id defaults to 0. In that case nothing changes unless some item
            // has id 0.
            int dynamicId = data.getIntExtra("dynamic_id", 0);
            int isBuy = data.getIntExtra("is_buy", 0);
            int isStow = data.getIntExtra("is_stow", 0);

            // Stops at the first item whose id matches. The inner break ends the item loop, and
            // the check below ends the group loop.
            int targetDateIndex = -1;

            // 1️⃣ 遍历数据，定位该动态属于哪个日期
            for (int i = 0; i < dataList.size(); i++) {
                DynamicItemDateArrResponse dateData = dataList.get(i);
                for (DynamicItemDateArrItemResponse item : dateData.getDataArr()) {
                    if (item.getId() == dynamicId) {
                        // 2️⃣ 更新数据
                        if (isBuy == 1) {
                            item.setIs_buy(1);
                        }
                        item.setIs_stow(isStow);

                        targetDateIndex = i;
                        break;
                    }
                }
                if (targetDateIndex != -1) {
                    break;
                }
            }
            // 3️⃣ 只刷新对应这一 date
            if (targetDateIndex != -1) {
                // Redraws the adapter position equal to the group's index in dataList, not the
                // whole list.
                dataAdapter.notifyItemChanged(targetDateIndex);
                System.out.println("🔥 notifyItemChanged at position: " + targetDateIndex);
            }
        }
    }
    /* ===============================
                下拉刷新
      ===============================*/
    private void reloadAfterSwipe() {
        // Runs 500 ms later on the main thread and uses whichever month is selected at that
        // moment, unless the view is destroyed first.
        refreshHandler.postDelayed(() -> {

            // 只有已经选择过月份才允许刷新
            if (lastSelectedMonthForLoad != null) {

                // Paging state is reset before the reload. loadData sets isLoading again, and its
                // response replaces the list because the page is 1.
                currentpage = 1;
                hasMore = true;
                isLoading = false;

                loadData(lastSelectedMonthForLoad, 1);
            }

        }, 500);
    }
    @Override
    public void onDestroyView() {
        // Drops any reload that is still pending, so none runs after the view is gone.
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
    @Override
    public void onPageVisible() {

    }

    @Override
    public void onPageInvisible() {

    }
}
