/*
 * Supplies the year titles and the underline indicator to a MagicIndicator navigator. Each title's
 * colour, white when selected and grey otherwise, comes from selectedIndex. A tap or
 * setSelectedIndex changes that index and calls notifyDataSetChanged, so the navigator rebuilds
 * its titles with the new colours. Only taps call the listener.
 */
package com.zenravik.a19m.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenravik.a19m.R;
import com.zenravik.a19m.response.YearResponse;

import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

public class YearIndicatorAdapter extends CommonNavigatorAdapter {
    public interface OnYearClickListener {
        void onClick(int position);
    }

    private List<YearResponse> data;
    /**
     * Starts at 0, so the first year is highlighted before any selection is made.
     */
    private int selectedIndex = 0;
    private OnYearClickListener listener;
    private Context context;

    public YearIndicatorAdapter(Context context, List<YearResponse> data, OnYearClickListener l) {
        this.context = context;
        this.data = data;
        this.listener = l;
    }

    public void setSelectedIndex(int idx) {
        this.selectedIndex = idx;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero titles.
        return data == null ? 0 : data.size();
    }

    @Override
    public IPagerTitleView getTitleView(Context context, final int index) {
        // A new title view is built on every call, so its colour comes only from selectedIndex at
        // the time it is built.
        CommonPagerTitleView pagerTitleView = new CommonPagerTitleView(context);

        // Inflated with no parent view. setContentView below attaches it to the title view.
        View customLayout = LayoutInflater.from(context)
                .inflate(R.layout.item_year_indicator, null);

        TextView tv = customLayout.findViewById(R.id.tv_year);
        tv.setText(String.valueOf(data.get(index).getName()));
        tv.setTextColor(index == selectedIndex ? Color.WHITE : Color.GRAY);

        pagerTitleView.setContentView(customLayout);

        pagerTitleView.setOnClickListener(view -> {
            // Tapping the current title is ignored. Otherwise the index changes first, titles are
            // rebuilt, and then the listener runs.
            if (selectedIndex == index) return;
            selectedIndex = index;
            notifyDataSetChanged();
            if (listener != null) listener.onClick(index);
        });

        return pagerTitleView;
    }

    @Override
    public IPagerIndicator getIndicator(Context context) {
        LinePagerIndicator indicator = new LinePagerIndicator(context);
        // The line takes the width of the title content. A corner radius of 3 is half the line
        // height of 6, so the line has fully rounded ends.
        indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
        indicator.setLineHeight(6f);
        indicator.setRoundRadius(3f);
        indicator.setColors(Color.WHITE);
        return indicator;
    }
}
