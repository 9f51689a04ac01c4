/*
 * Backs a pager in which each page is one image loaded by Glide from the string at that index.
 * Every page shares the single listener passed in, so the callback gets the tapped view but not
 * the page number.
 */
package com.zenravik.a19m.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenravik.a19m.R;

import java.util.List;

/**
 * One image a page for ImagePagerActivity's ViewPager2; a tap on an image calls the listener.
 */
public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageViewHolder> {

    /**
     * Read on every bind and size query; pages follow list order, and an empty list gives zero
     * pages.
     */
    private final List<String> images;
    private final View.OnClickListener listener;

    public ImagePagerAdapter(List<String> images, View.OnClickListener listener) {
        this.images = images;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_image_pager_item, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        Glide.with(holder.photoView.getContext()).load(images.get(position)).into(holder.photoView);
        // Set again on each bind so recycled pages stay tappable.
        holder.photoView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photoView);
        }
    }
}
