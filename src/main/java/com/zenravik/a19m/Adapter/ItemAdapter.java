/*
 * Binds a list of content items to a RecyclerView and appends one extra footer row that shows the
 * paging state. The footer sits at position itemList.size(), so getItemCount is one more than the
 * list and getItemViewType picks the footer layout only for that last slot. Callers flip the
 * loading and no-more-data flags through the setters, which redraw just the footer. Content rows
 * show text, a formatted duration and a cover loaded by Glide, and report taps to the listener
 * passed to the constructor.
 */
package com.zenravik.a19m.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenravik.a19m.R;
import com.zenravik.a19m.response.ContentItemResponse;

import java.util.List;

public class ItemAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private Context context;
    private List<ContentItemResponse> itemList;
    /**
     * May be null, in which case row clicks are ignored.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(ContentItemResponse item);
    }

    public ItemAdapter(Context context, List<ContentItemResponse> itemList, OnItemClickListener listener) {
        this.itemList = itemList;
        this.context = context;
        this.listener = listener;
    }

    // 控制是否在加载中
    private boolean isLoading = false;
    /**
     * Checked before isLoading when the footer is bound, so once it is set the footer keeps the
     * end-of-data text even while loading is also true.
     */
    private boolean noMoreData = false; // 没有更多数据

    // 加载状态控制方法
    public void setLoading(boolean loading) {
        this.isLoading = loading;
        // getItemCount() - 1 equals itemList.size(), the footer slot, so only the footer row is
        // rebound.
        notifyItemChanged(getItemCount() - 1); // 刷新底部状态
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // 如果是最后一个位置，返回加载行的类型
        if (position == itemList.size()) {
            return TYPE_FOOTER;
        }
        // 否则返回普通内容行的类型
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // 加载行 + 内容总数
        return itemList.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, parent, false);
            return new FooterViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.motion_item, parent, false);
        return new ItemViewHolder(view);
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

        // 设置数据到内容视图
        ContentItemResponse item = itemList.get(position);
        // The footer case returned above, so any holder reaching here was built by
        // onCreateViewHolder for TYPE_ITEM.
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // 显示标题
        itemHolder.content.setText(item.getContent());

        // 将秒转换为分钟和剩余秒
        // 格式化为 "分钟:秒"
        itemHolder.video_duration.setText(convertSecondsToMinutesSeconds(item.getVideo_duration()));

        // 使用Glide异步加载缩略图（支持后台线程解码）
        Glide.with(itemHolder.cover.getContext())
                .load(item.getCover())
                .into(itemHolder.cover);  // 后台线程解码，主线程设置

        // The lambda captures this row's item and is reassigned on every bind, so a recycled view
        // never reports the item it showed before.
        itemHolder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item); // 回调点击事件
            }

        });

    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView content;
        TextView video_duration;
        ImageView cover;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // 初始化View
            content = itemView.findViewById(R.id.content);
            video_duration = itemView.findViewById(R.id.video_duration); // 视频时长
            cover= itemView.findViewById(R.id.cover);//主图

        }

    }

    // 加载状态ViewHolder
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView tvStatus;
        public FooterViewHolder(View itemView) {
            super(itemView);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }
    }


    /**
     * Minutes are neither capped nor zero-padded, while seconds always get two digits: 125 gives 2
     * and 5, shown as "2:05"; 3725 gives "62:05".
     */
    public static String convertSecondsToMinutesSeconds(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return minutes + ":" + String.format("%02d", seconds);
    }
}
