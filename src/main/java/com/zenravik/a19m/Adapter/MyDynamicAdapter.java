/*
 * Pages a user's posts into a RecyclerView with one footer row after the last item that reports
 * loading or end-of-data. The list passed in is kept and grown in place by addData, which inserts
 * at the old end so the footer slides down. setLoading and setHasMore redraw only the footer at
 * itemList.size(). Content rows show a centre-cropped cover, and non-image posts also get a
 * duration and an icon-font heart coloured by the love value; taps go to an optional listener.
 */
package com.zenravik.a19m.Adapter;

import android.content.Context;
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

public class MyDynamicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_FOOTER = 1;
    private Context context;
    private List<MyDynamicDataResponse.ContentR.ItemR> itemList;
    private boolean isLoading = false;
    /**
     * Defaults to true, so the footer stays blank until loading starts or setHasMore(false) is
     * called.
     */
    private boolean hasMore = true;

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(MyDynamicDataResponse.ContentR.ItemR item);
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public MyDynamicAdapter(Context context, List<MyDynamicDataResponse.ContentR.ItemR> itemList) {
        this.context = context;
        this.itemList = itemList;
        // Stable ids come from getItemId, so every item id must be unique within the list for
        // RecyclerView to match views to items.
        setHasStableIds(true);//控制图片顺序
    }

    @Override
    public int getItemViewType(int position) {
        if (position == itemList.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return itemList.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        if (position >= itemList.size()) {
            // The footer has no data item, so it gets NO_ID rather than an index into the list.
            return RecyclerView.NO_ID;
        }
        return itemList.get(position).getId();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, parent, false);
            return new FooterHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_dynamic_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            FooterHolder footerHolder = (FooterHolder) holder;
            // Loading is checked first, so the loading text wins even when hasMore is already
            // false.
            if (isLoading) {
                footerHolder.text.setText("正在加载中...");
            } else if (!hasMore) {
                footerHolder.text.setText("没有更多数据了");
            } else {
                footerHolder.text.setText("");
            }
            return;
        }

        ViewHolder viewHolder = (ViewHolder) holder;
        // Clears the recycled view's old picture before Glide loads the new one, so the previous
        // cover does not show in this row meanwhile.
        viewHolder.mCoverView.setImageDrawable(null);

        // 设置数据到内容视图
        MyDynamicDataResponse.ContentR.ItemR item = itemList.get(position);

        Glide.with(viewHolder.mCoverView.getContext())
                .load(item.getCover())
                .thumbnail(0.25f)  // 可选：先加载缩略图（提升体验）
                .centerCrop()
                .into(viewHolder.mCoverView);

        // 将秒转换为分钟和剩余秒
        int minutes = item.getVideo_duration() / 60;
        // Both parts are zero-padded below: 125 seconds becomes "02:05", and 3725 becomes "62:05".
        int seconds = item.getVideo_duration() % 60;
        // 格式化为 "分钟:秒"
        String formattedTime = String.format("%02d:%02d", minutes, seconds);

        if ("image".equals(item.getType())) {
            viewHolder.mIconTextView.setText("");
            viewHolder.mDurationView.setText("");
        } else {
            // Removes any compound drawables left on a recycled icon view before its text is set.
            viewHolder.mIconTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (!"0".equals(item.getLove())) {
                viewHolder.mIconTextView.setTypeface(viewHolder.mTypeface);
                viewHolder.mIconTextView.setText(R.string.dynamic_love);
                // love holds an integer in text form; "0" hides the icon, while any other value
                // goes through Integer.parseInt, which throws NumberFormatException for
                // non-numeric text.
                viewHolder.mIconTextView.setColorBasedOnLove(Integer.parseInt(item.getLove()));
            } else {
                viewHolder.mIconTextView.setText("");
            }
            viewHolder.mDurationView.setText(formattedTime);
        }




        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item); // 回调点击事件
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mDurationView;
        ImageView mCoverView;
        StrokeTextView mIconTextView; // 图标 TextView
        Typeface mTypeface; // 图标字体对象

        public ViewHolder(View itemView) {
            super(itemView);
            mCoverView = itemView.findViewById(R.id.md_image);
            mDurationView = itemView.findViewById(R.id.md_video_duration);
            // 初始化图标 TextView
            mIconTextView = itemView.findViewById(R.id.icon_textview);
            // 初始化字体对象（确保文件名正确）
            mTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "iconfont/iconfont.ttf");
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        TextView text;
        FooterHolder(View view) {
            super(view);
            text = view.findViewById(R.id.tv_status);
        }
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        notifyItemChanged(itemList.size());
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        notifyItemChanged(itemList.size());
    }

    public void addData(List<MyDynamicDataResponse.ContentR.ItemR> newList) {
        int start = itemList.size();
        itemList.addAll(newList);
        // Example: with 10 items the footer is at 10; adding 5 inserts positions 10 to 14 and the
        // footer moves to 15.
        notifyItemRangeInserted(start, newList.size());
    }

}
