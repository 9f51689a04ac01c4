/*
 * Shows a list of dynamic items, each with a cover image, a duration label and a love icon, and
 * reports taps by adapter position. The adapter keeps its own copy of the items, which updateData
 * replaces as a whole. When an item is not bought, binding rewrites its cover URL to add a blur
 * step and then loads it with Glide. Stable IDs come from each item's id, so RecyclerView can keep
 * views matched to items across updates.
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
import com.zenravik.a19m.response.DynamicItemDateArrItemResponse;

import java.util.ArrayList;
import java.util.List;

public class SoundDynamicItemAdapter extends RecyclerView.Adapter<SoundDynamicItemAdapter.ViewHolder> {

    /**
     * The adapter's own copy of the items. The constructor and updateData copy elements into it,
     * so later changes to the caller's list do not reach the adapter.
     */
    private List<DynamicItemDateArrItemResponse> mItems = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Icon font shared by every holder. The first holder that is created loads it from assets, and
     * every later holder reuses that same instance.
     */
    private static Typeface typeface;

    public SoundDynamicItemAdapter(List<DynamicItemDateArrItemResponse> items) {
        setHasStableIds(true); // 启用稳定ID
        if (items != null) {
            mItems.addAll(items);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Because stable IDs are on, RecyclerView relies on this id to keep views matched to items
        // across the changes that updateData reports.
        return mItems.get(position).getId();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    // 更新数据的方法
    public void updateData(List<DynamicItemDateArrItemResponse> newItems) {
        // A null list is ignored and the current items stay on screen. An empty list clears them.
        if (newItems == null) return;
        int oldSize = mItems.size();
        mItems.clear();
        mItems.addAll(newItems);
        // A list of another size is a structural change, which item changes cannot report.
        if (oldSize != mItems.size()) notifyDataSetChanged();
        else notifyItemRangeChanged(0, oldSize);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sound_dynamic_data_item_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DynamicItemDateArrItemResponse itemList = mItems.get(position);

        String imageUrl = itemList.getCover();
        // Only unbought items (is_buy 0) that have a non-empty cover get the blur. Bought items
        // keep the URL exactly as given.
        if (itemList.getIs_buy() == 0 && imageUrl != null && !imageUrl.isEmpty()) {
            // 未购买时给封面加模糊处理
            String transform = "image/auto-orient,1/resize,l_893/blur,r_50,s_15";

            // If the URL already has a processing parameter, the blur steps are chained onto it
            // after a comma, without a second "image/" prefix. Otherwise the parameter is added
            // with "?" or "&", so a.jpg becomes a.jpg?x-oss-process=image/… and a.jpg?v=1 becomes
            // a.jpg?v=1&x-oss-process=image/….
            if (imageUrl.contains("x-oss-process=")) {
                // 已经有 process 参数，追加
                transform = transform.replace("image/", ""); // 去除重复的 "image/"
                imageUrl = imageUrl + "," + transform;
            } else {
                // 第一次添加 process
                imageUrl = imageUrl + (imageUrl.contains("?") ? "&" : "?") + "x-oss-process=" + transform;
            }
        }

        // 在设置图片时先清除可能的残留引用
        try {
            // Clearing first cancels any load still pending for a recycled holder, so an earlier
            // item's image cannot land in this view after the new item is bound.
            Glide.with(holder.itemView.getContext()).clear(holder.mCoverView);
        } catch (Exception e) {
            // 忽略清除错误
        }

        // 重置ImageView状态
        holder.mCoverView.setImageResource(R.drawable.placeholder);

        // 确保URL不为空
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // 使用Glide加载图片
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.color.background)
                    .error(R.drawable.placeholder)
                    .override(300, 300)
                    .centerCrop()
                    .into(holder.mCoverView);
        } else {
            // 设置一个默认图片
            holder.mCoverView.setImageResource(R.drawable.placeholder);
        }

        // The duration is in seconds and is split into minutes and seconds. For example, 125 gives
        // 2 and 5 and shows as 02:05. Minutes are not capped at 59, so 3725 shows as 62:05.
        int minute = itemList.getVideo_duration() / 60;
        int second = itemList.getVideo_duration() % 60;
        // Image items show neither a duration nor a love icon. Other types first drop any compound
        // drawable before the icon text is set.
        if ("image".equals(itemList.getType())) {
            holder.mIconTextView.setText("");
            holder.mDurationView.setText("");
        } else {
            holder.mIconTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Any love value other than "0" shows the icon glyph from the icon font, coloured by
            // the love value parsed as an integer.
            if (!"0".equals(itemList.getLove())) {
                holder.mIconTextView.setTypeface(holder.mTypeface);
                holder.mIconTextView.setText(R.string.dynamic_love);
                holder.mIconTextView.setColorBasedOnLove(Integer.parseInt(itemList.getLove()));
            } else {
                holder.mIconTextView.setText("");
            }
            holder.mDurationView.setText(String.format("%02d:%02d", minute, second));
        }

        // The position is read at tap time rather than captured at bind time, so it stays correct
        // after items move. Taps while the position is unknown (NO_POSITION) are dropped.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(adapterPosition);
                }
            }
        });

    }


    /**
     * Looks up the item views once per holder, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mCoverView;
        TextView mDurationView;
        StrokeTextView mIconTextView;
        Typeface mTypeface;

        ViewHolder(View itemView) {
            super(itemView);
            mCoverView = itemView.findViewById(R.id.image);
            mDurationView = itemView.findViewById(R.id.video_duration);
            mIconTextView = itemView.findViewById(R.id.icon_textview);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "iconfont/iconfont.ttf");
            }
            mTypeface = typeface;
        }
    }

}
