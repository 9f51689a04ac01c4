/*
 * Serves prebuilt fragments to a ViewPager2 whose page lifecycle is tied to the host fragment
 * passed to super.
 */
package com.zenravik.a19m.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pages over the given fragments, one page per fragment, in list order.
 */
public class SoundPagerAdapter extends FragmentStateAdapter {
    private List<Fragment> fragmentList;

    public SoundPagerAdapter(@NonNull Fragment fragment, List<Fragment> fragmentList) {
        super(fragment);
        this.fragmentList = fragmentList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the instance stored at that index; no new fragment is built here, so each
        // position needs its own distinct fragment.
        return fragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return fragmentList.size();
    }
}
