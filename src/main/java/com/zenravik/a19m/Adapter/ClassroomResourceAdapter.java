/*
 * Shows one row per classroom resource and reports taps through OnResourceClickListener without
 * acting on them itself. The list and listener are supplied at construction and read on every
 * bind. The caller keeps ownership of the list and must notify the adapter after changing it.
 */
package com.zenravik.a19m.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenravik.a19m.R;
import com.zenravik.a19m.response.ClassroomDetailsItemResponse;

import java.util.List;

/**
 * A classroom's resources: image and type. A tap hands the resource to the listener, which
 * decides between the buy dialog and the player.
 */
public class ClassroomResourceAdapter extends RecyclerView.Adapter<ClassroomResourceAdapter.ResourceViewHolder> {
    private List<ClassroomDetailsItemResponse.Resource> resourceList;
    private Context context;
    /**
     * Called on every row tap with no null check, so the constructor must receive a non-null
     * listener.
     */
    private OnResourceClickListener listener;

    /**
     * Receives the Resource object bound to the tapped row, not its adapter position.
     */
    public interface OnResourceClickListener {
        void onResourceClick(ClassroomDetailsItemResponse.Resource resource);
    }

    public ClassroomResourceAdapter(List<ClassroomDetailsItemResponse.Resource> resourceList, Context context, OnResourceClickListener listener) {
        this.resourceList = resourceList;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ResourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's, so that context's
        // theme applies to the row.
        View view = LayoutInflater.from(context).inflate(R.layout.classroom_resource_item, parent, false);
        return new ResourceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ResourceViewHolder holder, int position) {
        ClassroomDetailsItemResponse.Resource resource = resourceList.get(position);
        holder.type.setText(resource.getType());
        Glide.with(context).load(resource.getImage()).into(holder.image);
        // A new listener is set on each bind, so a recycled row reports the resource it now shows.
        holder.itemView.setOnClickListener(v -> listener.onResourceClick(resource));
    }

    @Override
    public int getItemCount() {
        return resourceList.size();
    }

    public static class ResourceViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView type;

        public ResourceViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            // The type label uses the tv_title id from classroom_resource_item.
            type = itemView.findViewById(R.id.tv_title);
        }
    }
}
