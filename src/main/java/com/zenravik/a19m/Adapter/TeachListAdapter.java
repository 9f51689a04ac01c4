/*
 * Binds each teaching entry to a row that shows its name and a face image loaded by Picasso from
 * the entry's face value. The adapter keeps the caller's list reference and has no update or click
 * handling, so changes to that list appear only after the caller notifies the adapter.
 */
package com.zenravik.a19m.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.zenravik.a19m.R;
import com.zenravik.a19m.response.MotionTeachDataResponse;

import java.util.List;

public class TeachListAdapter extends RecyclerView.Adapter<TeachListAdapter.TeachViewHolder> {

    /**
     * The same list the caller passed in. Items are read from it only when a row is bound.
     */
    private List<MotionTeachDataResponse> teachList;

    public TeachListAdapter(List<MotionTeachDataResponse> teachList) {
        this.teachList = teachList;
    }

    public static class TeachViewHolder extends RecyclerView.ViewHolder {

        ImageView mFaceView;
        TextView mNameView;

        public TeachViewHolder(View itemView) {
            super(itemView);

            mFaceView = itemView.findViewById(R.id.face);
            mNameView = itemView.findViewById(R.id.name);
        }
    }

    @Override
    public TeachViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.motion_teach_list, parent, false);
        return new TeachViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TeachViewHolder holder, int position) {
        // The row at each position reads the entry at the same index; there is no header or footer
        // offset.
        MotionTeachDataResponse teach = teachList.get(position);
        holder.mNameView.setText(teach.getName());
        Picasso.get().load(teach.getFace()).into(holder.mFaceView);
    }

    @Override
    public int getItemCount() {
        // teachList must not be null.
        return teachList.size();
    }
}
