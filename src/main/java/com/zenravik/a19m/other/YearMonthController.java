/*
 * Keeps a horizontal year list and a horizontal month list in step with separate indicator views
 * and a month background. Each of these views is placed by setting its translationX to the
 * selected child's center minus half its own width. User taps arrive through the adapters' click
 * lambdas and animate these views. selectYear and selectMonth do the same for code-driven
 * selection without animation, posting the work so that it runs after layout. Both paths report
 * the position through Callback. After changing the data lists, callers use the notify methods to
 * redraw.
 */
package com.zenravik.a19m.other;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravik.a19m.Adapter.MonthAdapter;
import com.zenravik.a19m.Adapter.YearAdapter;
import com.zenravik.a19m.response.MonthResponse;
import com.zenravik.a19m.response.YearResponse;

import java.util.List;

public class YearMonthController {

    /**
     * Fires after each selection, whether it comes from a tap or from selectYear or selectMonth.
     */
    public interface Callback {
        void onYearChanged(int pos);
        void onMonthChanged(int pos);
    }

    private RecyclerView rvYear, rvMonth;
    private View yearIndicator, monthIndicator, monthBg;
    private YearAdapter yearAdapter;
    private MonthAdapter monthAdapter;
    private LinearLayoutManager yearLayoutManager, monthLayoutManager;
    private List<YearResponse> yearDataList;
    private List<MonthResponse> monthDataList;
    private Callback callback;


    public YearMonthController(RecyclerView rvYear, RecyclerView rvMonth,
                               View yearIndicator, View monthIndicator, View monthBg,
                               List<YearResponse> yearDataList, List<MonthResponse> monthDataList,
                               Callback callback) {
        this.rvYear = rvYear;
        this.rvMonth = rvMonth;
        this.yearIndicator = yearIndicator;
        this.monthIndicator = monthIndicator;
        this.monthBg = monthBg;
        this.yearDataList = yearDataList;
        this.monthDataList = monthDataList;
        this.callback = callback;

        // init reads every field above, so it must run after they are all assigned.
        init();
    }

    private void init() {
        yearLayoutManager = new LinearLayoutManager(rvYear.getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvYear.setLayoutManager(yearLayoutManager);
        // The lambda refers to yearAdapter, which is assigned before any click can happen.
        yearAdapter = new YearAdapter(yearDataList, pos -> {
            yearAdapter.setSelectedPosition(pos);
            moveYearIndicator(pos);
            if (callback != null) callback.onYearChanged(pos);
        });
        rvYear.setAdapter(yearAdapter);

        monthLayoutManager = new LinearLayoutManager(rvMonth.getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvMonth.setLayoutManager(monthLayoutManager);
        // The background and indicator are placed against the child's position before the smooth
        // scroll starts; the scroll listener then keeps them following the child as it moves.
        monthAdapter = new MonthAdapter(monthDataList, pos -> {
            moveMonthBg(pos);
            moveMonthIndicator(pos);
            moveMonthToCenter(pos);
            if (callback != null) callback.onMonthChanged(pos);
        });
        rvMonth.setAdapter(monthAdapter);

        // The indicator is a separate view, so it is moved without animation on every scroll frame
        // to stay under the selected month; the background glides after it.
        rvMonth.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Reads the selection from the adapter on each frame, so the indicator follows
                // whichever month is current, however it was chosen.
                int currentSelectedPosition = monthAdapter.getSelectedPosition();
                updateMonthIndicator(currentSelectedPosition);
                moveMonthBg(currentSelectedPosition);
            }
        });
    }

    public void notifyYearChanged() {
         yearAdapter.notifyDataSetChanged();
    }

    public void notifyMonthChanged() {
        monthAdapter.notifyDataSetChanged();
    }

    /**
     * Used for code-driven selection: the year indicator jumps into place without the 200 ms
     * animation.
     */
    public void selectYear(int pos) {
        yearAdapter.setSelectedPosition(pos);
        moveYearIndicatorImmediately(pos);
        if (callback != null) callback.onYearChanged(pos);
    }

    public void selectMonth(int pos) {
        monthAdapter.setSelectedPosition(pos);
        // Posted so that it runs after the pending layout; before that, findViewByPosition may not
        // yet return the selected child.
        rvMonth.post(() -> {
            moveMonthToCenter(pos);
            moveMonthIndicatorImmediately(pos);
        });
        if (callback != null) callback.onMonthChanged(pos);
    }

    public int getSelectedYearPosition() {
        return yearAdapter.getSelectedPosition();
    }

    public int getSelectedMonthPosition() {
        return monthAdapter.getSelectedPosition();
    }

    private void moveYearIndicator(int pos) {
        // findViewByPosition returns null for an item that is not laid out, and in that case the
        // indicator stays where it is.
        View child = yearLayoutManager.findViewByPosition(pos);
        if (child == null) return;

        // Example: a child with left 100 and width 80 has center 140; with an indicator 20 wide,
        // translationX becomes 130.
        float centerX = child.getLeft() + child.getWidth() / 2f;
        float indicatorX = centerX - yearIndicator.getWidth() / 2f;

        yearIndicator.animate()
                .translationX(indicatorX)
                .setDuration(200)
                .start();
    }

    private void moveYearIndicatorImmediately(int pos) {
        rvYear.post(() -> {
            View child = yearLayoutManager.findViewByPosition(pos);
            // When the year is off screen, the list jumps to it and the lookup is retried on a
            // later post, once that child exists.
            if (child == null) {
                rvYear.scrollToPosition(pos);
                rvYear.post(() -> moveYearIndicatorImmediately(pos));
                return;
            }

            float centerX = child.getLeft() + child.getWidth() / 2f;
            float indicatorX = centerX - yearIndicator.getWidth() / 2f;
            yearIndicator.setTranslationX(indicatorX);
        });
    }

    private void moveMonthIndicator(int pos) {
        View child = monthLayoutManager.findViewByPosition(pos);
        if (child == null) return;

        float centerX = child.getLeft() + child.getWidth() / 2f;
        float indicatorX = centerX - monthIndicator.getWidth() / 2f;

        monthIndicator.animate()
                .translationX(indicatorX)
                .setDuration(200)
                .start();
    }

    private void moveMonthIndicatorImmediately(int pos) {
        View child = monthLayoutManager.findViewByPosition(pos);
        if (child == null) return;

        float centerX = child.getLeft() + child.getWidth() / 2f;
        float indicatorX = centerX - monthIndicator.getWidth() / 2f;
        monthIndicator.setTranslationX(indicatorX);
    }

    /**
     * Same placement as the immediate move; called on every scroll frame so the indicator tracks
     * the child without animation lag.
     */
    private void updateMonthIndicator(int pos) {
        View child = monthLayoutManager.findViewByPosition(pos);
        if (child == null) return;

        float centerX = child.getLeft() + child.getWidth() / 2f;
        float indicatorX = centerX - monthIndicator.getWidth() / 2f;
        monthIndicator.setTranslationX(indicatorX);
    }

    private void moveMonthBg(int pos) {
        View child = monthLayoutManager.findViewByPosition(pos);
        if (child == null) return;

        float centerX = child.getLeft() + child.getWidth() / 2f;
        float bgX = centerX - monthBg.getWidth() / 2f;

        // Because this animates over 200 ms, during a scroll the background trails the directly
        // placed indicator.
        monthBg.animate()
                .translationX(bgX)
                .setDuration(200)
                .start();
    }

    private void moveMonthToCenter(int pos) {
        View child = monthLayoutManager.findViewByPosition(pos);
        // For an off-screen month, the list jumps to it first and centers it on a later post,
        // after layout.
        if (child == null) {
            rvMonth.scrollToPosition(pos);
            rvMonth.post(() -> moveMonthToCenter(pos));
            return;
        }

        int recyclerCenter = rvMonth.getWidth() / 2;
        int childCenter = child.getLeft() + child.getWidth() / 2;
        // Example: a list 1080 wide has center 540; a child with left 900 and width 120 has center
        // 960, so dx is 420, which scrolls the content left until that child is centered.
        int dx = childCenter - recyclerCenter;

        rvMonth.smoothScrollBy(dx, 0);
    }
}
