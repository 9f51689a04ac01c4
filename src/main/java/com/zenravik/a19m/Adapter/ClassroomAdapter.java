/*
 * Binds a list of classroom summaries to RecyclerView rows and turns a row tap into a detail
 * screen launch. onCreateViewHolder inflates classroom_item and caches its four views in
 * ClassroomViewHolder. onBindViewHolder fills those views from the item at that position and sets
 * a new click listener on each bind, so a recycled row opens the item it currently shows.
 */
package com.zenravik.a19m.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenravik.a19m.ClassDetailsActivity;
import com.zenravik.a19m.R;
import com.zenravik.a19m.Utils.DateUtils;
import com.zenravik.a19m.response.ClassroomItemResponse;

import java.util.List;

/**
 * Classroom rows: cover, title, start date and price. A tap opens ClassDetailsActivity with the
 * row's id. The list is held by reference, so outside changes need a notify call.
 */
public class ClassroomAdapter extends RecyclerView.Adapter<ClassroomAdapter.ClassroomViewHolder> {
    /**
     * Used only to start ClassDetailsActivity; row inflation uses the parent's context instead.
     */
    private Context context;
    private List<ClassroomItemResponse> itemList;

    public ClassroomAdapter(Context context, List<ClassroomItemResponse> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public ClassroomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.classroom_item, parent, false);
        return new ClassroomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClassroomViewHolder holder, int position) {
        // position must be below itemList.size(), which getItemCount reports, so the list must not
        // shrink without a notify call.
        ClassroomItemResponse item = itemList.get(position);
        holder.title.setText(item.getTitle());
        // crtime is in seconds.
        holder.time.setText(DateUtils.formatSecondsToDate(item.getCrtime()));
        // The price is the start_money value with a fixed unit suffix joined by string
        // concatenation, so 30 becomes "30点力量".
        holder.price.setText(item.getStart_money() + "点力量");
        // Glide replaces any earlier request on the same ImageView, so a recycled row's old cover
        // load gives way to this item's.
        Glide.with(holder.cover.getContext()).load(item.getCover()).into(holder.cover);

        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ClassDetailsActivity.class);
            // The lambda captures this bind's item rather than the position, so the id sent is the
            // one shown even if rows later move.
            intent.putExtra("id", item.getId());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Looks each view up once per inflated row, so binds avoid repeated findViewById calls.
     */
    public static class ClassroomViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;
        TextView time;
        TextView price;

        public ClassroomViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.tv_title);
            time = itemView.findViewById(R.id.tv_class_time);
            price = itemView.findViewById(R.id.tv_price);
        }
    }
}
