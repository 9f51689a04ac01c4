/*
 * Lists recharge options as radio-style rows where at most one is chosen, tracked by
 * selectedPosition. A tap updates selectedPosition and sends a "select" payload to the old and new
 * rows, which the three-argument onBindViewHolder handles by refreshing only the checked state.
 * Binds without a payload go to the full bind, which also sets name and price. getSelectedOption
 * hands the current choice to callers.
 */
package com.zenravik.a19m.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravik.a19m.R;
import com.zenravik.a19m.response.MyRechargeDataResponse;

import java.util.List;

public class MyRechargeAdapter extends RecyclerView.Adapter<MyRechargeAdapter.MyRechargeViewHolder> {
    private List<MyRechargeDataResponse> itemList;

    // 仅主线程访问：0 = 默认数值， -1 = 未选中（不初始化选择）
    private int selectedPosition = 0;

    public MyRechargeAdapter(List<MyRechargeDataResponse> itemList) {
        this.itemList = itemList;
        // With no options there is nothing to select, so the index starts at NO_POSITION instead
        // of 0.
        if (itemList == null || itemList.size() == 0) selectedPosition = RecyclerView.NO_POSITION;
    }

    /** 数据绑好后再调用，实现首帧默认选中 */
    public void setDefaultSelect() {
        // Only sets the index and does not notify, so it shows on screen only if it runs before
        // rows are bound or a refresh follows.
        if (itemList != null && !itemList.isEmpty()) selectedPosition = 0;
    }



    @Override
    public MyRechargeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_recharge_item, parent, false);
        return new MyRechargeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyRechargeViewHolder holder, int position) {
        MyRechargeDataResponse option = itemList.get(position);
        holder.tv_title.setText(option.getName());
        holder.tv_price.setText(String.valueOf(option.getPrice()));
        boolean checked = (position == selectedPosition);
        // 先同步外观，避免依赖 payload 的延迟
        holder.rbOption.setChecked(checked);
        holder.rowRoot.setSelected(checked);

        holder.itemView.setOnClickListener(v -> {
            final int old = selectedPosition;
            // Position is read from the holder at click time, not from the bind argument, since
            // items may have moved after this row was bound.
            final int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // Re-tapping the chosen row sends no refresh.
            if (pos == selectedPosition) return;

            selectedPosition = pos;
            // 用 payload 轻量刷新，更稳定
            notifyItemChanged(old, "select");
            notifyItemChanged(selectedPosition, "select");
        });
    }


    @Override
    public void onBindViewHolder(@NonNull MyRechargeViewHolder holder, int position,
                                 @NonNull List<Object> payloads) {
        if (!payloads.isEmpty()) {
            boolean checked = position == selectedPosition;
            holder.rbOption.setChecked(checked);
            holder.rowRoot.setSelected(checked);
        } else {
            // An empty payload list means a full rebind, for example after notifyDataSetChanged,
            // so name and price are set too.
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return itemList == null ? 0 : itemList.size();
    }

    /** 对外提供当前选中项 */
    @Nullable
    public MyRechargeDataResponse getSelectedOption() {
        // Returns null when nothing is selected or the list has shrunk below the stored index.
        if (selectedPosition == RecyclerView.NO_POSITION || selectedPosition >= itemList.size()) {
            return null;
        }
        return itemList.get(selectedPosition);
    }

    public static class MyRechargeViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowRoot;
        RadioButton rbOption;
        TextView tv_title, tv_price;

        public MyRechargeViewHolder(View itemView) {
            super(itemView);
            rbOption = itemView.findViewById(R.id.rb_option);
            tv_title    = itemView.findViewById(R.id.tv_title);
            tv_price    = itemView.findViewById(R.id.tv_price);
            rowRoot = itemView.findViewById(R.id.row_root);
        }
    }
}
