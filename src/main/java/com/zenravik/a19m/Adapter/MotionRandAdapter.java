/*
 * Fills a RecyclerView with content items showing a cover image and a video length, and opens the
 * detail screen when a row's layout is tapped. Each bind loads the cover through Glide, formats
 * the duration with convertSecondsToMinutesSeconds, and attaches a click handler that copies the
 * bound item's fields into an Intent for MotiondetailActivity. The Context given to the
 * constructor is the one used to start that activity.
 */
package com.zenravik.a19m.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenravik.a19m.MotiondetailActivity;
import com.zenravik.a19m.R;
import com.zenravik.a19m.response.ContentItemResponse;

import java.util.List;

public class MotionRandAdapter extends RecyclerView.Adapter<MotionRandAdapter.MotionRandViewHolder> {
    private List<ContentItemResponse> itemList;
    private Context context;

    public MotionRandAdapter(Context context, List<ContentItemResponse> itemList) {
        this.itemList = itemList;
        this.context = context;
    }

    @NonNull
    @Override
    public MotionRandViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.motion_detail_rand, parent, false);
        return new MotionRandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MotionRandViewHolder holder, int position) {
        // 设置数据到内容视图
        ContentItemResponse item = itemList.get(position);
        // 异步加载封面
        Glide.with(holder.mCoverView.getContext())
                .load(item.getCover())
                .into(holder.mCoverView);
        // 将秒转换为分钟和剩余秒
        // 格式化为 "分钟:秒"
        holder.mDurationView.setText(convertSecondsToMinutesSeconds(item.getVideo_duration()));
        System.out.println("content---"+item.getContent());


        // The handler captures this bind's item and is replaced on each rebind, so a recycled row
        // opens the item it now shows.
        holder.randConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 跳转到详情页面
                Intent intent = new Intent(context, MotiondetailActivity.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("cover", item.getCover());
                intent.putExtra("content", item.getContent());
                intent.putExtra("click", item.getClick());
                // money, buy_num and is_buy are sent as text via String.valueOf, so the receiving
                // screen has to read them as strings, not numbers.
                intent.putExtra("money", String.valueOf(item.getMoney()));
                intent.putExtra("buy_num", String.valueOf(item.getBuy_num()));
                intent.putExtra("gl_blog", item.getGl_blog());

                // 格式化时间
                String formattedTime = convertSecondsToMinutesSeconds(item.getVideo_duration());
                intent.putExtra("video_duration", formattedTime);

                intent.putExtra("is_buy", String.valueOf(item.getIs_buy()));
                intent.putExtra("uname", item.getUname());




                context.startActivity(intent);
            }

        });

    }
    /**
     * Unlike the ItemAdapter version, minutes are zero-padded too: 125 seconds gives "02:05", 59
     * gives "00:59", and 3725 gives "62:05" since minutes are not wrapped into hours.
     */
    public static String convertSecondsToMinutesSeconds(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }



    @Override
    public int getItemCount() {
        return itemList.size();
    }


    public static class MotionRandViewHolder extends RecyclerView.ViewHolder {


        TextView mDurationView;
        ImageView mCoverView;
        ConstraintLayout randConstraintLayout;

        public MotionRandViewHolder(@NonNull View itemView) {
            super(itemView);



            // 初始化View
            mDurationView = itemView.findViewById(R.id.coverTime);
            // The randCover and coverTime ids belong to motion_detail_rand, the layout inflated in
            // onCreateViewHolder.
            mCoverView = itemView.findViewById(R.id.randCover);
            randConstraintLayout = itemView.findViewById(R.id.randConstraintLayout);//随机点击控件


        }
    }
}
