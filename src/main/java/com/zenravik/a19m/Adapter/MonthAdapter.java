/*
 * Shows a list of months as a single-choice list, keeping the chosen index in selectedPos. Tapping
 * an unselected row calls setSelectedPosition, which rebinds the old and new rows so that bind
 * marks only the new one as selected, and then tells the listener the tapped index. resetSelection
 * clears the choice and rebinds just the row that was selected.
 */
package com.zenravik.a19m.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravik.a19m.R;
import com.zenravik.a19m.response.MonthResponse;

import java.util.List;

/**
 * Single-selection month list. selectedPos RecyclerView.NO_POSITION means nothing is selected.
 */
public class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.VH> {
    private List<MonthResponse> data;
    private int selectedPos = RecyclerView.NO_POSITION;
    private OnItemClickListener listener;

    public MonthAdapter(List<MonthResponse> data, OnItemClickListener listener) {
        this.data = data;
        this.listener = listener;

    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_month, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.bind(data.get(position), position);
    }

    @Override
    public int getItemCount() { return data.size(); }

    public void setSelectedPosition(int position) {
        int old = selectedPos;
        selectedPos = position;
        // 刷新旧选中项和新选中项
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old);
        // Also runs when the new position equals the old one, in which case the same row is
        // rebound twice.
        notifyItemChanged(selectedPos);
    }

    public int getSelectedPosition() {
        return selectedPos;
    }
    public void resetSelection() {
        int last = selectedPos;
        selectedPos = RecyclerView.NO_POSITION;
        if (last != RecyclerView.NO_POSITION) notifyItemChanged(last);
    }


    class VH extends RecyclerView.ViewHolder {
        private final TextView tvMonth;

        VH(@NonNull View itemView) {
            super(itemView);
            tvMonth = itemView.findViewById(R.id.tv_month);
        }

        void bind(MonthResponse item, int position) {
            // Selection is compared with the position passed at bind time; the old and new rows
            // are rebound on each change, which keeps this flag right for both.
            boolean isSelected = position == selectedPos;


            tvMonth.setText(item.getMonth());
            tvMonth.animate().setDuration(150).start();

            View root = itemView.findViewById(R.id.bg_month);
            // The selected state is set on the bg_month view, so its state-dependent drawables can
            // show the choice.
            root.setSelected(isSelected);

            itemView.setOnClickListener(v -> {
                // Re-tapping the selected month does nothing, so the listener hears only real
                // changes.
                if (selectedPos != position) {
                    setSelectedPosition(position);  // 更新选中状态
                    listener.onMonthSelected(position);
                }
            });
        }


    }

    public interface OnItemClickListener {
        void onMonthSelected(int position);
    }
}
