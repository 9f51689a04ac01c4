/*
 * Loads training courses for a chosen month from the motion/getmotionlist endpoint in pages and
 * shows them through ItemAdapter. onMonthSelected resets state and requests page 1, pull to
 * refresh reloads page 1, and a scroll that stops near the end asks for the next page. loadData
 * posts every network outcome back through rvData.post, where onLoaded drops stale replies by
 * request id and then replaces or extends dataList. currentpage, hasMore and isLoading are shared
 * by these paths and change in onMonthSelected, loadData and onLoaded.
 */
package com.zenravik.a19m.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.zenravik.a19m.Adapter.ItemAdapter;
import com.zenravik.a19m.Adapter.MotionRandAdapter;
import com.zenravik.a19m.MotiondetailActivity;
import com.zenravik.a19m.R;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.Utils.ParamUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.ContentItemResponse;
import com.zenravik.a19m.response.ItemResponse;
import com.zenravik.a19m.response.MonthResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Month-filtered, paged list of training courses. A tap opens MotiondetailActivity for a result.
 */
public class MotionFragment extends Fragment {
    private ItemAdapter dataAdapter;
    /**
     * Shared by reference with ItemAdapter, so each change here is followed by a notify call on
     * dataAdapter.
     */
    private final List<ContentItemResponse> dataList = new ArrayList<>();
    private RecyclerView rvData;
    private LinearLayoutManager layoutManager;
    /**
     * The last page applied; the next scroll load asks for currentpage + 1. Starts at 1 and
     * returns to 1 on each new month.
     */
    private int currentpage = 1;
    /**
     * Taken from each successful reply; with total_page 3, loading stops once page 3 has been
     * applied.
     */
    private int total_page = 0;
    /**
     * Cleared when a page is the last or comes back empty; set again by refresh and by choosing a
     * non-null month.
     */
    private boolean hasMore = true;
    /**
     * Blocks scroll loads while a request is out. Refresh does not check it, and the newer
     * request's id then makes the older reply stale.
     */
    private boolean isLoading = false;
    /**
     * Stays null until a month is chosen. Scroll and refresh loads do nothing while it is null.
     */
    private MonthResponse lastSelectedMonthForLoad = null;
    /**
     * Main thread only. A response whose id is no longer the latest is dropped.
     */
    private int loadRequestCounter = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_motion, container, false);
        rvData = view.findViewById(R.id.rvData);
        layoutManager = new LinearLayoutManager(requireContext());
        rvData.setLayoutManager(layoutManager);
        dataAdapter = new ItemAdapter(requireContext(), dataList, this::openDetail);
        rvData.setAdapter(dataAdapter);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is hidden at once; load progress is shown through dataAdapter.setLoading
            // instead.
            swipeRefreshLayout.setRefreshing(false);
            if (lastSelectedMonthForLoad != null) {
                // Reset before reloading so paging can resume after an earlier end of list.
                hasMore = true;
                loadData(lastSelectedMonthForLoad, 1);
            }
        });
        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads only when scrolling has stopped, no request is pending, more pages remain,
                // a month is set and the last visible row is within five of the end; with an item
                // count of 20, a last visible position of 15 or more requests currentpage + 1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading && hasMore
                        && lastSelectedMonthForLoad != null
                        && layoutManager.findLastVisibleItemPosition() >= dataAdapter.getItemCount() - 5) {
                    loadData(lastSelectedMonthForLoad, currentpage + 1);
                }
            }
        });
        return view;
    }

    /**
     * Clears the list and loads page 1 of the month. A null month leaves the list empty.
     */
    public void onMonthSelected(MonthResponse monthResponse) {
        // Bumping the counter first makes any reply still in flight for the previous month stale.
        loadRequestCounter++;
        currentpage = 1;
        // Cleared here because the pending reply that would have cleared it will now be discarded.
        isLoading = false;
        dataList.clear();
        dataAdapter.notifyDataSetChanged();
        dataAdapter.setLoading(false);
        dataAdapter.setNoMoreData(false);
        lastSelectedMonthForLoad = monthResponse;
        // A null month sets hasMore false and leaves lastSelectedMonthForLoad null, so neither
        // scroll nor refresh loads until a month is chosen.
        hasMore = monthResponse != null;
        if (monthResponse != null) {
            loadData(monthResponse, 1);
        }
    }

    private void loadData(MonthResponse monthResponse, int page) {
        // Pre-increment means a request from any path supersedes every earlier one, including a
        // page load still outstanding.
        final int requestId = ++loadRequestCounter;
        isLoading = true;
        dataAdapter.setLoading(true);

        // The user id and token come from UserPrefs, defaulting to 0 and to no text when no login
        // has been saved.
        SharedPreferences prefs = requireContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<>();
        params.put("sta_time", ParamUtils.safeNumberParam(monthResponse.getSta_time()));
        params.put("end_time", ParamUtils.safeNumberParam(monthResponse.getEnd_time()));
        params.put("page", String.valueOf(page));
        params.put("user_id", String.valueOf(prefs.getInt("id", 0)));
        params.put("token", prefs.getString("token", ""));

        String url = GlobalConfig.getInstance().getBaseUrl() + "motion/getmotionlist";
        OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Failures are posted with a null result so onLoaded still clears the loading
                // state for this request.
                rvData.post(() -> onLoaded(requestId, page, null));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Runs on OkHttp's worker thread; a parse exception is caught and leaves
                // itemResponse null, which onLoaded treats like a failure.
                String body = response.body() != null ? response.body().string() : "";
                ItemResponse itemResponse = null;
                try {
                    itemResponse = new Gson().fromJson(body, ItemResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into an effectively final local because the lambda cannot capture the
                // reassigned itemResponse.
                ItemResponse result = itemResponse;
                rvData.post(() -> onLoaded(requestId, page, result));
            }
        });
    }

    /**
     * Page 1 replaces the list, later pages are appended. Paging ends at total_page.
     */
    private void onLoaded(int requestId, int page, ItemResponse itemResponse) {
        // A stale reply returns before touching isLoading, which now belongs to the newer request.
        if (requestId != loadRequestCounter) return;
        isLoading = false;
        dataAdapter.setLoading(false);
        // Failures, codes other than 1 and missing data keep the list and currentpage, so the next
        // scroll asks for the same page again.
        if (itemResponse == null || itemResponse.getCode() != 1 || itemResponse.getData() == null) return;

        total_page = itemResponse.getData().getTotal_page();
        // currentpage advances only after a successful reply.
        currentpage = page;
        List<ContentItemResponse> newData = itemResponse.getData().getContent();
        if (page == 1) {
            dataList.clear();
            if (newData != null) dataList.addAll(newData);
            dataAdapter.notifyDataSetChanged();
            // Page 1 replaces everything, including after a refresh, so the view returns to the
            // top.
            rvData.scrollToPosition(0);
        } else if (newData != null && !newData.isEmpty()) {
            // The insert range starts at the old size: 20 rows plus 10 new ones notifies positions
            // 20 to 29.
            int start = dataList.size();
            dataList.addAll(newData);
            dataAdapter.notifyItemRangeInserted(start, newData.size());
        }
        // Paging ends at the last page or on a page with no rows, e.g. page 3 of total_page 3, or
        // an empty page 2 of 5.
        if (currentpage >= total_page || newData == null || newData.isEmpty()) {
            hasMore = false;
            dataAdapter.setNoMoreData(true);
        }
    }

    /**
     * Sends the same extras as MotionRandAdapter. The outcome comes back under code 1001.
     */
    private void openDetail(ContentItemResponse item) {
        Intent intent = new Intent(requireContext(), MotiondetailActivity.class);
        intent.putExtra("id", item.getId());
        intent.putExtra("cover", item.getCover());
        intent.putExtra("content", item.getContent());
        intent.putExtra("click", item.getClick());
        // money, buy_num and is_buy are sent as strings, so the detail screen must read them with
        // getStringExtra.
        intent.putExtra("money", String.valueOf(item.getMoney()));
        intent.putExtra("buy_num", String.valueOf(item.getBuy_num()));
        intent.putExtra("gl_blog", item.getGl_blog());
        // The duration goes out already formatted by
        // MotionRandAdapter.convertSecondsToMinutesSeconds, not as the raw getVideo_duration
        // value.
        intent.putExtra("video_duration", MotionRandAdapter.convertSecondsToMinutesSeconds(item.getVideo_duration()));
        intent.putExtra("is_buy", String.valueOf(item.getIs_buy()));
        intent.putExtra("uname", item.getUname());
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries is_buy 1 is acted on; cancelled or other results change
        // nothing.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra("is_buy", 0) == 1) {
            int id = data.getIntExtra("id", 0);
            // Finds the first row with the returned id and refreshes only that row; if none
            // matches, nothing changes.
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getId() == id) {
                    dataList.get(i).setIs_buy(1);
                    dataAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }
}
