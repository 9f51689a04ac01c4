/*
 * Lists dynamic items followed by one extra footer row that shows paging state. The caller
 * supplies the backing list and appends pages through addData, which inserts the new rows before
 * the footer. setLoading and setHasMore change the footer text and refresh only that row. Item
 * rows load covers with Glide, show the duration and love icon, and pass the bound item object to
 * the click listener.
 */
package com.zenravik.a19m.Adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenravik.a19m.CustomizeClass.StrokeTextView;
import com.zenravik.a19m.R;
import com.zenravik.a19m.response.MyDynamicDataResponse;

import java.util.List;

public class StowDynamicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's own list, not a copy, so addData also appends to the caller's list. The
     * list must not be null, because every count and lookup reads it directly.
     */
    private List<MyDynamicDataResponse.ContentR.ItemR> itemList;
    private OnItemClickListener listener;
    /**
     * Loading takes priority in the footer: while isLoading is true, the loading text shows even
     * if hasMore is false.
     */
    private boolean isLoading = false; // 加载状态标识
    private boolean hasMore = true; // 是否还有更多数据

    // 定义两种视图类型
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    public StowDynamicAdapter(List<MyDynamicDataResponse.ContentR.ItemR> itemList) {
        this.itemList = itemList;
        setHasStableIds(true);
    }

    /**
     * The footer sits at index itemList.size() and has no item behind it, so it gets NO_ID.
     */
    @Override
    public long getItemId(int position) {
        // 防止越界异常
        if (position >= itemList.size()) return RecyclerView.NO_ID;
        return itemList.get(position).getId();
    }

    public interface OnItemClickListener {
        void onItemClick(MyDynamicDataResponse.ContentR.ItemR itemR);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * With 3 items, positions 0 to 2 are items and position 3 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        // 最后一项显示Footer
        if (position == itemList.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    /**
     * An empty list still yields one row, the footer.
     */
    @Override
    public int getItemCount() {
        // 总数加上footer
        return itemList.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // 创建Footer视图
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_footer, parent, false);
            return new FooterHolder(view);
        }
        // 创建普通Item视图
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_dynamic_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            // 绑定Footer
            FooterHolder footerHolder = (FooterHolder) holder;
            if (isLoading) {
                footerHolder.text.setText("正在加载中...");
            } else if (!hasMore) {
                footerHolder.text.setText("没有更多数据了");
            } else {
                footerHolder.text.setText("");
            }
            return;
        }

        // 绑定Item
        ViewHolder viewHolder = (ViewHolder) holder;
        MyDynamicDataResponse.ContentR.ItemR item = itemList.get(position);


        // thumbnail(0.25f) shows a quarter-size version first while the full image loads.
        Glide.with(viewHolder.mCoverView.getContext())
                .load(item.getCover())
                .thumbnail(0.25f)
                .centerCrop()
                .into(viewHolder.mCoverView);
        if ("image".equals(item.getType())) {
            viewHolder.mDurationView.setText("");
            viewHolder.mIconTextView.setText("");
        } else {
            // The duration is in seconds. For example, 125 shows as 02:05.
            int minute = item.getVideo_duration() / 60;
            int second = item.getVideo_duration() % 60;
            viewHolder.mDurationView.setText(String.format("%02d:%02d", minute, second));
            viewHolder.mIconTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Any love value other than "0" shows the icon glyph, coloured by the love value
            // parsed as an integer.
            if (!"0".equals(item.getLove())) {
                viewHolder.mIconTextView.setTypeface(viewHolder.mTypeface);
                viewHolder.mIconTextView.setText(R.string.dynamic_love);
                viewHolder.mIconTextView.setColorBasedOnLove(Integer.parseInt(item.getLove()));
            } else {
                viewHolder.mIconTextView.setText("");
            }
        }

        // The listener receives the item object captured at bind time rather than a position.
        viewHolder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });

    }

    // 设置加载状态
    public void setLoading(boolean loading) {
        isLoading = loading;
        // Notifies only the footer position, so item rows are not rebound.
        notifyItemChanged(itemList.size());
    }

    // 设置是否还有更多数据
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        notifyItemChanged(itemList.size());
    }

    // 添加新数据
    public void addData(List<MyDynamicDataResponse.ContentR.ItemR> newData) {
        // New rows are inserted at the old footer index, so the footer moves to the new end. For
        // example, adding 5 to 10 items inserts positions 10 to 14, and the footer moves to 15.
        int startPosition = itemList.size();
        itemList.addAll(newData);
        notifyItemRangeInserted(startPosition, newData.size());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mCoverView;
        private TextView mDurationView;
        private StrokeTextView mIconTextView;
        private Typeface mTypeface;

        public ViewHolder(View itemView) {
            super(itemView);
            mCoverView = itemView.findViewById(R.id.md_image);
            mDurationView = itemView.findViewById(R.id.md_video_duration);
            mIconTextView = itemView.findViewById(R.id.icon_textview);

            // Each holder loads its own copy of the icon font from assets.
            mTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "iconfont/iconfont.ttf");
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        TextView text;

        FooterHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.tv_status);
        }
    }

}
