/*
 * Shows a list of years where the row view's selected state marks the chosen year. Tapping a
 * different row moves the selection and then calls the listener. setSelectedPosition moves the
 * selection without calling it. Both refresh only the old and new rows with a payload, so only
 * their selected state is rebound.
 */
package com.zenravik.a19m.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravik.a19m.R;
import com.zenravik.a19m.response.YearResponse;

import java.util.List;

/**
 * Single-selection year list. selectedPos RecyclerView.NO_POSITION means no year is selected.
 */
public class YearAdapter extends RecyclerView.Adapter<YearAdapter.VH> {
    private final List<YearResponse> data;
    private int selectedPos = RecyclerView.NO_POSITION;
    /**
     * Called without a null check, so it must not be null.
     */
    private final OnItemClickListener listener;
    /**
     * Payload tag telling the partial bind to update only the selected state.
     */
    private static final String PAYLOAD_SELECTION = "payload_selection";

    public YearAdapter(List<YearResponse> data, OnItemClickListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_year, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        YearResponse item = data.get(position);
        holder.tvYear.setText(String.valueOf(item.getName()));
        boolean selected = position == selectedPos;
        holder.itemView.setSelected(selected);

        holder.bindClick(position);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        // No payload means a full bind, which sets the text, the selected state and the click
        // handler.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        // A selection payload updates only setSelected and skips the text and click handler. For
        // example, moving from year 2 to year 5 refreshes rows 2 and 5 this way.
        for (Object p : payloads) {
            if (PAYLOAD_SELECTION.equals(p)) {
                boolean selected = position == selectedPos;
                holder.itemView.setSelected(selected);
                return;
            }
        }
        // 其它 payload 暂不处理，但保持兼容
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() { return data.size(); }

    public void setSelectedPosition(int pos) {
        int old = selectedPos;
        // Choosing the position that is already selected does nothing and refreshes no rows.
        if (pos == old) return;
        selectedPos = pos;

        // 刷新旧和新位置：仅用 payload 局部更新
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old, PAYLOAD_SELECTION);
        if (selectedPos != RecyclerView.NO_POSITION) notifyItemChanged(selectedPos, PAYLOAD_SELECTION);
    }

    public int getSelectedPosition() {
        return selectedPos;
    }

    class VH extends RecyclerView.ViewHolder {
        private final TextView tvYear;

        VH(@NonNull View itemView) {
            super(itemView);
            tvYear = itemView.findViewById(R.id.tv_year);
        }

        void bindClick(int position) {
            itemView.setOnClickListener(v -> {
                // Uses the position from the last full bind. Tapping the year that is already
                // selected neither refreshes rows nor calls the listener.
                if (selectedPos != position) {
                    setSelectedPosition(position);
                    listener.onYearSelected(position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onYearSelected(int position);
    }
}
