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

/**
 * Shows the name and face image for each entry. The list is held by reference, so outside changes
 * need a notify call.
 */
public class TeachListAdapter extends RecyclerView.Adapter<TeachListAdapter.TeachViewHolder> {

    private List<MotionTeachDataResponse> mtList;

    public TeachListAdapter(List<MotionTeachDataResponse> mtList) {
        this.mtList = mtList;
    }

    public static class TeachViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageView;
        TextView mTextView;

        public TeachViewHolder(View itemView) {
            super(itemView);

            mImageView = itemView.findViewById(R.id.face);
            mTextView = itemView.findViewById(R.id.name);
        }
    }

    @Override
    public TeachViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.motion_teach_list, parent, false);
        TeachViewHolder holder = new TeachViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(TeachViewHolder holder, int position) {
        MotionTeachDataResponse mt = mtList.get(position);
        holder.mTextView.setText(mt.getName());
        // Picasso replaces any earlier request for the same view, so a recycled row shows only
        // this face.
        Picasso.get().load(mt.getFace()).into(holder.mImageView);
    }

    @Override
    public int getItemCount() {
        // mtList must not be null.
        return mtList.size();
    }
}
