/*
 * Shows dated groups, each row a date header over a three-column grid of child items, followed by
 * one footer row for paging state. Every row hosts its own nested RecyclerView with a
 * SoundDynamicItemAdapter, and all of them draw child views from one shared RecycledViewPool. On
 * bind, the group's time in seconds is formatted as a date, its data list is handed to the child
 * adapter, and child taps are forwarded to the outer listener together with the group and the
 * child's position.
 */
package com.zenravik.a19m.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravik.a19m.R;
import com.zenravik.a19m.response.DynamicItemDateArrResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SoundDynamicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private List<DynamicItemDateArrResponse> timeList;
    private OnChildItemClickListener listener;

    // 时间单位统一
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * One pool per adapter, given to every row's nested RecyclerView so grid cells can be reused
     * across rows.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    public interface OnChildItemClickListener {
        void onChildClick(DynamicItemDateArrResponse item, int childPosition);
    }

    public SoundDynamicAdapter(List<DynamicItemDateArrResponse> timeList, OnChildItemClickListener listener) {
        this.timeList = timeList ;
        this.listener = listener;
    }


    // 控制是否在加载中
    private boolean isLoading = false;
    /**
     * Checked ahead of isLoading in the footer, so the end-of-data text wins when both are true.
     */
    private boolean noMoreData = false; // 没有更多数据

    // 加载状态控制方法
    public void setLoading(boolean loading) {
        this.isLoading = loading;
        // getItemCount() - 1 is timeList.size(), the footer position.
        notifyItemChanged(getItemCount() - 1); // 刷新底部状态
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // 如果是最后一个位置，返回加载行的类型
        if (position == timeList.size()) {
            return TYPE_FOOTER;
        }
        // 否则返回普通内容行的类型
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // 加载行 + 内容总数
        return timeList.size() + 1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, parent, false);
            return new FooterViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sound_dynamic_data_item, parent, false);
        return new ViewHolder(view, viewPool); // 共享Viewpool
    }

    // 同时支持内容行和加载行两种类型
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            if (noMoreData) {
                footerHolder.tvStatus.setText("没有更多数据了");
            } else if (isLoading) {
                footerHolder.tvStatus.setText("正在加载中...");
            } else {
                footerHolder.tvStatus.setText("");
            }
            return;
        }

        final DynamicItemDateArrResponse currentItem = timeList.get(position);

        // 将秒级时间戳格式化为日期
        long millis = currentItem.getTime() * 1000L;
        String formattedTime;
        synchronized (DATE_FORMAT) {
            formattedTime = DATE_FORMAT.format(new Date(millis));
        }

        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.timeTextView.setText(formattedTime);
        viewHolder.childAdapter.updateData(currentItem.getDataArr());

        // 设置子项点击事件
        viewHolder.childAdapter.setOnItemClickListener((childPosition) -> {
            if (listener != null) {
                listener.onChildClick(currentItem, childPosition);
            }
        });

    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView timeTextView;
        RecyclerView mRecyclerView;
        SoundDynamicItemAdapter childAdapter;

        ViewHolder(View itemView, RecyclerView.RecycledViewPool viewPool) {
            super(itemView);
            timeTextView = itemView.findViewById(R.id.duration);
            mRecyclerView = itemView.findViewById(R.id.recycler_item);


            // 优化RecyclerView
            GridLayoutManager layoutManager = new GridLayoutManager(itemView.getContext(), 3);
            // Lets the nested grid prefetch up to 30 children when its row is about to scroll in.
            layoutManager.setInitialPrefetchItemCount(30);
            mRecyclerView.setLayoutManager(layoutManager);
            // Turned off so that drags scroll the outer list rather than the inner grid.
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setHasFixedSize(true);

            // 初始化子适配器
            childAdapter = new SoundDynamicItemAdapter(null);
            mRecyclerView.setAdapter(childAdapter);
            mRecyclerView.setRecycledViewPool(viewPool);
        }
    }

    // 加载状态ViewHolder
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView tvStatus;
        public FooterViewHolder(View itemView) {
            super(itemView);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }
    }




}
