package com.zenravik.a19m.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.gson.JsonSyntaxException;
import com.zenravik.a19m.Adapter.ClassroomAdapter;
import com.zenravik.a19m.R;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.ClassroomItemResponse;
import com.zenravik.a19m.response.ClassroomResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Paged classroom list. itemList is shared with the adapter, so it is changed in place and never
 * replaced.
 */
public class ClassFragment extends Fragment {
    private List<ClassroomItemResponse> itemList = new ArrayList<>();
    private int currentPage = 1;
    private int totalPage = 1;
    private ClassroomAdapter adapter;
    private RecyclerView rvData;
    private LinearLayoutManager layoutManager;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view   = inflater.inflate(R.layout.activity_classroom, container, false);
        rvData = view.findViewById(R.id.rvData);
        rvData.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new ClassroomAdapter(requireContext(), itemList);
        rvData.setAdapter(adapter);
        // Page 1 is requested before the listeners are attached, and its response replaces the
        // list.
        fetchData(currentPage);//初始化数据
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops on a timer, not when the request completes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 停止刷新动画
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 500); // 延时500毫秒
                    // Page 1 clears the list and resets currentPage once the response arrives.
                    fetchData(1);
            }
        });
        layoutManager   = (LinearLayoutManager) rvData.getLayoutManager();
        // 设置滚动监听器，实现滚动到底部加载更多
        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 判断滚动是否已停止
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Skips the check until the first page has filled the list.
                    if (itemList.isEmpty()) return;
                        // Loads when the last fully visible row is within 5 of the end, e.g. with
                        // 20 rows it loads at position 15.
                        int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                        // 判断是否滚动到底部（当前可见的最后一项位置达到总数-5时加载）
                    if (lastVisibleItem >= adapter.getItemCount() - 5) {
                        // totalPage comes from the latest successful response and starts at 1, so
                        // no second page is requested before one arrives.
                        if (currentPage < totalPage) {
                            currentPage++;
                            // 加载下一页数据
                            fetchData(currentPage);
                        }
                    }
                }
            }
        });
        return view;
    }
    /**
     * Sends the stored id (0 if absent), token (empty if absent) and page. Only code 1 changes
     * the list. Failures are logged and give a later page back.
     */
    private void fetchData(int page) {
        SharedPreferences prefs = requireContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        int userId = prefs.getInt("id", 0);
        String token = prefs.getString("token", "");
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        params.put("token", token);
        params.put("page", String.valueOf(page));
        OkHttpUtils.sendRequest(GlobalConfig.getInstance().getBaseUrl() + "classroom/getclassrooms", "POST", params, null, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                // A failed later page is given back, so the next scroll asks for it again. Nothing
                // is left to do once the fragment has left its activity.
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(() -> {
                    if (page > 1 && page <= currentPage) currentPage = page - 1;
                });
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (OkHttpUtils.failOnErrorStatus(call, response, this)) return;
                String responseData = response.body().string();

                Gson gson = new Gson();

                ClassroomResponse parsed = null;
                try {
                    parsed = gson.fromJson(responseData, ClassroomResponse.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                ClassroomResponse itemResponse = parsed;
                Activity activity = getActivity();
                // An empty body or one that is not JSON fails as a failed call does, and so does a
                // code other than 1.
                if (itemResponse == null || activity == null) {
                    onFailure(call, new IOException("classroom/getclassrooms: nothing to show"));
                    return;
                }
                System.out.println("itemResponse.getCode()"+itemResponse.getCode());
                if(itemResponse.getCode()==1){
                    // Written on the main thread, where the scroll listener reads them.
                    activity.runOnUiThread(() -> {
                        // A later page asked for before a refresh came back is dropped.
                        if (page > currentPage) return;
                        totalPage = itemResponse.getData().getTotalPage();
                        // Page 1 replaces the list, resets the page and scrolls to the top. Later
                        // pages append; a late one leaves currentPage where the scroll put it.
                        if (page == 1) {
                            currentPage = 1;
                            // 首次加载或重新刷新
                            itemList.clear();
                            rvData.scrollToPosition(0);
                        }
                        // Runs on the main thread because the adapter reads this list while
                        // drawing.
                        itemList.addAll(itemResponse.getData().getContent());
                        adapter.notifyDataSetChanged();
                        });
                } else {
                    onFailure(call, new IOException("classroom/getclassrooms: code " + itemResponse.getCode()));
                }
            }
        });
    }
}
