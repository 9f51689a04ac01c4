/*
 * Builds a three-row header: a horizontal year strip with a sliding indicator, a row of month
 * tabs, and a two-entry action tab row. It can also slide itself out of view while a bound
 * RecyclerView scrolls. setYears fills the year strip. Tapping a year records selectedYearPos,
 * moves the indicator and loads that year's motion_data into setMonthsForYear, which rebuilds and
 * selects the month tabs before the listener hears of the year. Code-driven tab changes raise
 * isProgrammaticSwitch or isProgrammaticActionSwitch so the tab listeners ignore them. Tapping the
 * action row reports its title and then the current year and month through onPrimaryClick.
 */
package com.zenravik.a19m.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.zenravik.a19m.Adapter.YearAdapter;
import com.zenravik.a19m.R;
import com.zenravik.a19m.model.TabEntity;
import com.zenravik.a19m.response.MonthResponse;
import com.zenravik.a19m.response.YearResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Selection state lives in selectedYearPos and selectedMonthPos; the getters fall back to the
 * adapter or the tab row when these are -1 or out of range.
 */
public class YearMonthHeaderView extends LinearLayout {



    /**
     * onYearSelected and onMonthSelected come only from user taps. The setSelected and selectMonth
     * methods never call them. onPrimaryClick has an empty default, so implementers may skip it.
     */
    public interface OnHeaderActionListener {
        void onYearSelected(int year, int position);
        void onMonthSelected(MonthResponse month, int position);
        void onActionTabSelected(int position, String title); // 子视图通知外层 actionTab 被点击
        default void onPrimaryClick(int year, String month) {}
    }

    private RecyclerView rvYear;
    private View yearIndicator;
    private CommonTabLayout tabLayout;
    private CommonTabLayout actionTab;

    /**
     * yearDataList is handed to YearAdapter in init and afterwards is only cleared and refilled,
     * never reassigned, so the adapter and this view index the same list.
     */
    private List<YearResponse> yearDataList = new ArrayList<>();
    private List<MonthResponse> monthDataList = new ArrayList<>();

    private YearAdapter yearAdapter;
    private LinearLayoutManager yearLayoutManager;
    private OnHeaderActionListener listener;
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    /**
     * Raised around code-driven month selection and cleared 50 to 80 ms later on a posted delay;
     * any month tap delivered in that window is dropped, not just the programmatic one.
     */
    private boolean isProgrammaticSwitch = false;
    /**
     * -1 means nothing selected; both positions index into yearDataList and monthDataList
     * respectively.
     */
    private int selectedYearPos = -1;
    private int selectedMonthPos = -1;

    // actionTab 内部数据与开关
    private ArrayList<CustomTabEntity> actionTabEntities = new ArrayList<>();
    /**
     * Unlike isProgrammaticSwitch, this flag is set and cleared in the same call around
     * setCurrentTab, so it only suppresses callbacks delivered synchronously.
     */
    private boolean isProgrammaticActionSwitch = false;

    // 自动隐藏相关
    private RecyclerView observedRecyclerView;
    private RecyclerView.OnScrollListener autoHideScrollListener;
    private boolean autoHideEnabled = false;
    /**
     * Overwritten by setHideThresholdDp, which never stores less than 1.
     */
    private int hideThresholdPx = 20; // 默认阈值 px
    private int animDurationMs = 220;
    /**
     * Signed running total of scroll: positive while scrolling down, negative while scrolling up,
     * reset to 0 whenever direction flips or the header toggles.
     */
    private int accumulatedDy = 0;
    private boolean isHeaderHidden = false;

    public YearMonthHeaderView(Context context) {
        super(context);
        init(context);
    }

    public YearMonthHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The lookups must follow inflate, since the four views come from the inflated layout attached
     * to this view.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_year_month_header, this, true);

        rvYear = findViewById(R.id.rvYear);
        yearIndicator = findViewById(R.id.year_indicator);
        tabLayout = findViewById(R.id.tabLayout);
        actionTab = findViewById(R.id.actionTab);

        // 初始化 actionTab 内部数据（仅两项：长训练、动态）
        actionTabEntities.clear();
        // Two default titles; setActionTabTexts replaces them later.
        actionTabEntities.add(new TabEntity("长训练"));
        actionTabEntities.add(new TabEntity("动态"));
        actionTab.setTabData(actionTabEntities);
        actionTab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // 如果是程序触发的同步，忽略
                if (isProgrammaticActionSwitch) return;
                // 先通知外部，再回调当前年月
                Log.d("YMH", "actionTab.onTabSelect pos=" + position
                        + " selYearPos=" + selectedYearPos
                        + " selMonthPos=" + selectedMonthPos
                        + " monthsSize=" + (monthDataList == null ? 0 : monthDataList.size())
                        + " tabCur=" + (tabLayout == null ? -2 : tabLayout.getCurrentTab()));
                if (listener != null) {
                    // A position outside the entity list yields a null title rather than an
                    // exception.
                    String title = (position >= 0 && position < actionTabEntities.size()) ? actionTabEntities.get(position).getTabTitle() : null;
                    listener.onActionTabSelected(position, title);

                    // Year and month are read after onActionTabSelected returns, so a listener
                    // that changes the selection there affects what onPrimaryClick receives.
                    Integer year = getSelectedYear();
                    String month = getSelectedMonth();
                    if (month == null && monthDataList != null && !monthDataList.isEmpty()) {
                        month = monthDataList.get(0).getMonth();
                    }
                    Log.d("YMH", "actionTab -> onPrimaryClick year=" + year + " month=" + month);
                    // With no year selected, for example before any non-empty setYears, only
                    // onActionTabSelected fires and onPrimaryClick is skipped.
                    if (year != null && month != null) {
                        listener.onPrimaryClick(year, month);
                    }
                }
            }
            @Override
            public void onTabReselect(int position) {
                // Reselect runs the same path as select, so tapping the already-active action tab
                // still notifies the listener.
                if (isProgrammaticActionSwitch) return;
                // 也当作一次点击事件处理（保持行为一致）
                Log.d("YMH", "actionTab.onTabReselect pos=" + position + " selYearPos=" + selectedYearPos + " selMonthPos=" + selectedMonthPos);
                if (listener != null) {
                    String title = (position >= 0 && position < actionTabEntities.size()) ? actionTabEntities.get(position).getTabTitle() : null;
                    listener.onActionTabSelected(position, title);
                    Integer year = getSelectedYear();
                    String month = getSelectedMonth();
                    if (month == null && monthDataList != null && !monthDataList.isEmpty()) {
                        month = monthDataList.get(0).getMonth();
                    }
                    Log.d("YMH", "actionTab(reselect) -> onPrimaryClick year=" + year + " month=" + month);
                    if (year != null && month != null) {
                        listener.onPrimaryClick(year, month);
                    }
                }
            }
        });

        // 年份列表初始化
        yearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvYear.setLayoutManager(yearLayoutManager);
        // 禁用 RecyclerView 的 change animation，减少 item 闪烁
        RecyclerView.ItemAnimator ia = rvYear.getItemAnimator();
        // setSelectedPosition rebinds items; without this, each change would crossfade the old and
        // new item views.
        if (ia instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) ia).setSupportsChangeAnimations(false);
        }

        // Order on a year tap: record the position, restyle the adapter, animate the indicator,
        // rebuild months, and only then notify the listener, so the listener already sees the new
        // month list.
        yearAdapter = new YearAdapter(yearDataList, position -> {
            selectedYearPos = position;
            yearAdapter.setSelectedPosition(position);
            moveYearIndicator(position);

            YearResponse year = yearDataList.get(position);
            List<MonthResponse> months = null;
            try {
                months = year.getMotion_data();
            } catch (Exception ignored) { /* 防止模型字段异常 */ }

            // 仅当存在 motion_data 时展示月份并默认选中第一个；否则隐藏月份
            if (months != null && !months.isEmpty()) {
                // The first month is selected through the programmatic path, so onMonthSelected is
                // not sent for it; the listener gets only onYearSelected.
                setMonthsForYear(months, 0);
            } else {
                // A year without months hides the row at once here, while setMonthsForYear with an
                // empty list hides it on a posted task.
                monthDataList.clear();
                tabEntities.clear();
                selectedMonthPos = -1;
                tabLayout.setVisibility(View.GONE);
            }

            if (listener != null) {
                listener.onYearSelected(year.getName(), position);
            }
        });
        rvYear.setAdapter(yearAdapter);

        // month tab listener
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                if (isProgrammaticSwitch) return;
                // The position is stored even when it is out of range or no listener is set; the
                // callback only fires for an index inside monthDataList.
                selectedMonthPos = position;
                if (position >= 0 && position < monthDataList.size() && listener != null) {
                    listener.onMonthSelected(monthDataList.get(position), position);
                }
            }
            @Override
            public void onTabReselect(int position) {

            }
        });

        // 扩大外层 actionTab 的可触区域（在父容器中扩展 touch delegate）
        post(() -> {
            View parent = (View) actionTab.getParent();
            if (parent == null) return;
            Rect bounds = new Rect();
            actionTab.getHitRect(bounds);
            int extra = (int) (24 * getResources().getDisplayMetrics().density); // 向每边扩展 24dp
            bounds.top -= extra;
            bounds.bottom += extra;
            bounds.left -= extra;
            bounds.right += extra;
            parent.setTouchDelegate(new TouchDelegate(bounds, actionTab));
        });
    }

    public void setOnHeaderActionListener(OnHeaderActionListener l) { this.listener = l; }

    /**
     * The selection is set up only on the first non-empty list, while selectedYearPos is still -1.
     * It does not load months for year 0 or notify the listener; later calls keep the old
     * position.
     */
    public void setYears(List<YearResponse> years) {
        yearDataList.clear();
        if (years != null) yearDataList.addAll(years);
        yearAdapter.notifyDataSetChanged();
        if (selectedYearPos < 0 && !yearDataList.isEmpty()) {
            selectedYearPos = 0;
            yearAdapter.setSelectedPosition(0);
            moveYearIndicatorImmediately(0);
        }
    }

    /**
     * Walks the tree depth first and styles every TextView found; setTextSize(float) uses sp, so
     * the size follows the user's font scale.
     */
    private void setTabsBold(View root) {
        if (root == null) return;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            tv.getPaint().setFakeBoldText(true);
            tv.setTextSize(12);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setTabsBold(child);
            }
        }
    }

    /**
     * 如果 months 为空表示无月份（隐藏 month tab）
     * 其他情况设置并选中对应索引（索引越界时选中第 0 项）
     */
    public void setMonthsForYear(List<MonthResponse> months, int selectMonthIndex) {
        // Months are copied into monthDataList, so later edits to the caller's list are not seen;
        // tabEntities gets one entry per month, titled by getMonth.
        monthDataList.clear();
        if (months != null) monthDataList.addAll(months);

        tabEntities.clear();
        for (MonthResponse m : monthDataList) tabEntities.add(new TabEntity(m.getMonth()));

        // 若 months 非空但 selectMonthIndex 越界，选中第 0 项
        if (!monthDataList.isEmpty()) {
            // Example: with 3 months, an index of 5 or -1 becomes 0; with no months the index
            // becomes -1 and the row is hidden.
            if (selectMonthIndex < 0 || selectMonthIndex >= monthDataList.size()) selectMonthIndex = 0;
        } else {
            selectMonthIndex = -1;
        }

        // 如果没有月份，隐藏 tabLayout 并重置选中
        if (selectMonthIndex == -1) {
            selectedMonthPos = -1;
            // Hiding is posted, while showing below happens immediately; a list set in between
            // keeps the tabs shown.
            tabLayout.post(() -> { if (monthDataList.isEmpty()) tabLayout.setVisibility(View.GONE); });
            // Returns without calling setTabData, so the tab row keeps its previous tabs while
            // hidden.
            return;
        }

        // 有月份：显示并设置数据（并安排选中）
        selectedMonthPos = selectMonthIndex;
        // Shown synchronously, so a pending posted hide from an earlier empty call finds
        // monthDataList non-empty and leaves the row visible.
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabData(tabEntities);
        // Posted so it runs after setTabData has created the tab views it styles.
        tabLayout.post(() -> setTabsBold(tabLayout));
        // 在布局完成后通过 OnGlobalLayoutListener 安全地设置选中项
        final int finalIndex = selectMonthIndex;
        // Selection waits for the next layout pass. While the tab row has no children the listener
        // returns early and stays registered, retrying on later passes.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (tabLayout.getChildCount() <= 0) return;
                // Clamps to the child count, for example an index of 4 with 3 children becomes 2.
                int clamped = Math.max(0, Math.min(finalIndex, tabLayout.getChildCount() - 1));
                // 程序化切换，避免触发外部回调并减少动画
                isProgrammaticSwitch = true;
                // 尝试禁用指示器动画（反射失败也会被捕获）
                setIndicatorAnimEnableSafe(false);
                // If setCurrentTab throws, the same index is retried once 60 ms later; a second
                // failure is ignored.
                try {
                    tabLayout.setCurrentTab(clamped);
                } catch (Exception ignored) {
                    tabLayout.postDelayed(() -> {
                        try { tabLayout.setCurrentTab(clamped); } catch (Exception e) {}
                    }, 60);
                }
                selectedMonthPos = clamped;
                // 恢复动画与标志
                tabLayout.postDelayed(() -> {
                    setIndicatorAnimEnableSafe(true);
                    isProgrammaticSwitch = false;
                }, 80);
                // 确保指示器完全覆盖文字区
                tabLayout.post(() -> ensureIndicatorCoversFullHeight("#272727"));
                tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * 强制尝试将 CommonTabLayout 的指示器设置为：
     *  - 指示器高度为 tabLayout.getHeight()
     *  - indicator color 为传入的颜色
     * 使用反射和尽可能多的兜底策略。如果反射不可用就跳过。
     */
    private void ensureIndicatorCoversFullHeight(String colorHex) {
        // The whole body runs on a posted task inside one catch-all, so any failure is logged and
        // skips the remaining steps.
        tabLayout.post(() -> {
            try {
                // 去掉所有 padding（每个 tab 的 padding）
                tabLayout.setPadding(0,0,0,0);
                for (int i = 0; i < tabLayout.getChildCount(); i++) {
                    View child = tabLayout.getChildAt(i);
                    if (child instanceof ViewGroup) {
                        ViewGroup tabView = (ViewGroup) child;
                        // 移除每个 tab 的 padding
                        tabView.setPadding(0,0,0,0);
                        // 对 tabView 的子项（tab icon / text）清理 margin/padding，尽量移除 gap
                        for (int j = 0; j < tabView.getChildCount(); j++) {
                            View inner = tabView.getChildAt(j);
                            if (inner == null) continue;
                            inner.setPadding(0,0,0,0);
                            ViewGroup.LayoutParams lp = inner.getLayoutParams();
                            if (lp instanceof ViewGroup.MarginLayoutParams) {
                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                                // Layout params are written back only when a margin actually
                                // changed, avoiding a needless layout request.
                                if (mlp.topMargin != 0 || mlp.bottomMargin != 0) {
                                    mlp.topMargin = 0;
                                    mlp.bottomMargin = 0;
                                    inner.setLayoutParams(mlp);
                                }
                            }
                        }
                    }
                }

                int h = tabLayout.getHeight();
                // With no height yet the method reposts itself and retries until the tab row has
                // been measured; the padding pass repeats on each attempt.
                if (h <= 0) {
                    // 等下一个 layout 可再尝试
                    tabLayout.post(() -> ensureIndicatorCoversFullHeight(colorHex));
                    return;
                }

                // 设置 indicator 高度：优先使用库方法，否则反射 mIndicatorHeight
                try {
                    // Tries the library setter first and falls back to writing mIndicatorHeight
                    // directly; if both fail, only a warning is logged.
                    tabLayout.setIndicatorHeight(h);
                } catch (Throwable ignored) {
                    try {
                        Field f = tabLayout.getClass().getDeclaredField("mIndicatorHeight");
                        f.setAccessible(true);
                        f.setInt(tabLayout, h);
                    } catch (Throwable ignored2) {
                        Log.w("YMH", "ensureIndicatorCoversFullHeight: cannot set mIndicatorHeight");
                    }
                }

                // 设置颜色：优先使用 setIndicatorColor(int)
                int color = Color.parseColor(colorHex);
                try {
                    tabLayout.setIndicatorColor(color);
                } catch (Throwable ignored) {
                    try {
                        Field f = tabLayout.getClass().getDeclaredField("mIndicatorColor");
                        f.setAccessible(true);
                        f.setInt(tabLayout, color);
                    } catch (Throwable ignored2) {
                        Log.w("YMH", "ensureIndicatorCoversFullHeight: cannot set mIndicatorColor");
                    }
                }

                // 清除可能的 margin/gap 相关字段（防止指示器出现小间隙）
                String[] possibleMarginFields = {"mIndicatorMarginTop", "mIndicatorMarginBottom", "mIndicatorPaddingTop", "mIndicatorPaddingBottom", "mIndicatorMargin", "mIndicatorPadding"};
                for (String name : possibleMarginFields) {
                    try {
                        Field f = tabLayout.getClass().getDeclaredField(name);
                        f.setAccessible(true);
                        Class<?> t = f.getType();
                        if (t == int.class) f.setInt(tabLayout, 0);
                        else if (t == float.class) f.setFloat(tabLayout, 0f);
                        else if (t == boolean.class) f.setBoolean(tabLayout, false);
                    } catch (Throwable ignored) { }
                }

                // Both calls are needed: requestLayout for the changed sizes and padding,
                // invalidate for the new indicator drawing.
                tabLayout.requestLayout();
                tabLayout.invalidate();

                // 恢复指示器动画
                tabLayout.postDelayed(() -> setIndicatorAnimEnableSafe(true), 80);

                Log.d("YMH", "ensureIndicatorCoversFullHeight applied: height=" + h + " color=" + colorHex);
            } catch (Throwable t) {
                Log.w("YMH", "ensureIndicatorCoversFullHeight failed: " + t.getMessage());
            }
        });
    }

    /**
     * getMethod also finds inherited public methods, but getDeclaredField looks only at the
     * runtime class itself. When neither exists, nothing changes and no error surfaces.
     */
    private void setIndicatorAnimEnableSafe(boolean enable) {
        try {
            // 先尝试公开方法
            Method m = tabLayout.getClass().getMethod("setIndicatorAnimEnable", boolean.class);
            m.invoke(tabLayout, enable);
            return;
        } catch (Exception ignored) { }
        try {
            // 再尝试反射字段 mIndicatorAnimEnable
            Field f = null;
            try { f = tabLayout.getClass().getDeclaredField("mIndicatorAnimEnable"); } catch (NoSuchFieldException ignored) {}
            if (f != null) {
                f.setAccessible(true);
                f.setBoolean(tabLayout, enable);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Depth-first search returning the first non-empty text; a bare TextView is returned as is, so
     * an empty one at the top yields an empty string.
     */
    private String findTextInView(View v) {
        if (v == null) return null;
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                String t = findTextInView(vg.getChildAt(i));
                if (t != null && !t.isEmpty()) return t;
            }
        }
        return null;
    }

    /**
     * 计算并设置 yearName（数字）和 monthStr（如 "2月"）的选中位置，不触发 listener 回调
     */
    public void setSelectedYearMonth(Integer yearName, String monthStr) {
        // Only the year UI moves here; the months are not reloaded for that year, so the month is
        // matched against whatever monthDataList already holds.
        if (yearName == null || monthStr == null) return;
        int yearIndex = -1;
        for (int i = 0; i < yearDataList.size(); i++) {
            if (yearDataList.get(i).getName() != null && yearDataList.get(i).getName().equals(yearName)) {
                yearIndex = i;
                break;
            }
        }
        if (yearIndex >= 0) {
            selectedYearPos = yearIndex;
            yearAdapter.setSelectedPosition(yearIndex);
            moveYearIndicatorImmediately(yearIndex);
        }
        // Month lookup runs in three stages: exact text, then the same parsed number, then the
        // largest number not above it, else index 0. Example: "5月" against "2月","4月","7月" finds no
        // exact or equal match and picks "4月" at index 1.
        int monthIndex = -1;
        for (int i = 0; i < monthDataList.size(); i++) {
            if (monthStr.equals(monthDataList.get(i).getMonth())) {
                monthIndex = i;
                break;
            }
        }
        if (monthIndex == -1) {
            int needed = parseMonthNumber(monthStr);
            if (needed > 0) {
                for (int i = 0; i < monthDataList.size(); i++) {
                    int val = parseMonthNumber(monthDataList.get(i).getMonth());
                    if (val > 0 && val == needed) {
                        monthIndex = i;
                        break;
                    }
                }
            }
        }

        // 如果仍未找到，找 <= needed 的最近值
        if (monthIndex == -1) {
            int needed = parseMonthNumber(monthStr);
            if (needed > 0) {
                int best = Integer.MIN_VALUE;
                int bestIdx = -1;
                for (int i = 0; i < monthDataList.size(); i++) {
                    int val = parseMonthNumber(monthDataList.get(i).getMonth());
                    if (val > 0 && val <= needed) {
                        if (val > best) {
                            best = val;
                            bestIdx = i;
                        }
                    }
                }
                // Example: "1月" against "2月","4月" has no value of 1 or lower, so index 0 is
                // chosen.
                if (bestIdx != -1) monthIndex = bestIdx;
                else if (!monthDataList.isEmpty()) monthIndex = 0;
            } else if (!monthDataList.isEmpty()) {
                monthIndex = 0;
            }
        }
        if (monthIndex >= 0) {
            selectedMonthPos = monthIndex;
            // Raised before the post, so month taps are ignored from now until 80 ms after the
            // posted selection runs.
            isProgrammaticSwitch = true;
            final int clamped = Math.max(0, Math.min(monthIndex, Math.max(0, monthDataList.size() - 1)));
            tabLayout.post(() -> {
                setIndicatorAnimEnableSafe(false);
                try {
                    tabLayout.setCurrentTab(clamped);
                } catch (Exception ignored) {
                    tabLayout.postDelayed(() -> {
                        try { tabLayout.setCurrentTab(clamped); } catch (Exception e) {}
                    }, 50);
                } finally {
                    // The finally clause schedules the reset whether or not the first attempt
                    // threw; the 50 ms retry runs before the 80 ms reset.
                    tabLayout.postDelayed(() -> {
                        setIndicatorAnimEnableSafe(true);
                        isProgrammaticSwitch = false;
                    }, 80);
                }
            });
        }
    }

    /** 提取字符串中的数字（例如 "2月" -> 2），失败返回 -1 */
    private int parseMonthNumber(String s) {
        if (s == null) return -1;
        try {
            // 只保留数字字符
            String digits = s.replaceAll("[^0-9]", "");
            if (digits.isEmpty()) return -1;
            return Integer.parseInt(digits);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 同步选中年份，并在 tabLayout 布局完成后按月份值选中月份（不触发 listener 回调）。
     */
    public void selectMonthByValueWhenReady(Integer year, String monthStr) {
        // Same matching as setSelectedYearMonth, but applied on the next layout pass. It ends at
        // index 0 whenever no candidate matches, leaves the indicator animation alone, and clears
        // the flag after 50 ms.
        if (year == null || monthStr == null) return;

        // 1) 找到 yearIndex 并同步年份 UI
        int yearIndex = -1;
        for (int i = 0; i < yearDataList.size(); i++) {
            if (yearDataList.get(i).getName() != null && yearDataList.get(i).getName().equals(year)) {
                yearIndex = i;
                break;
            }
        }
        if (yearIndex >= 0) {
            selectedYearPos = yearIndex;
            yearAdapter.setSelectedPosition(yearIndex);
            moveYearIndicatorImmediately(yearIndex);
        }

        // 2) 监听 tabLayout 布局完成（只响应一次），在那时再计算并设置月份
        if (monthDataList == null || monthDataList.isEmpty()) {
            // 月份数据未准备好：直接返回，不设置 selectedMonthPos。
            return;
        }

        // As in setMonthsForYear, the listener remains registered until the tab row has children.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (tabLayout.getChildCount() <= 0) return;

                // 计算 monthIndex 与之前的策略相同
                int monthIndex = -1;
                for (int i = 0; i < monthDataList.size(); i++) {
                    if (monthStr.equals(monthDataList.get(i).getMonth())) {
                        monthIndex = i;
                        break;
                    }
                }
                if (monthIndex == -1) {
                    int needed = parseMonthNumber(monthStr);
                    if (needed > 0) {
                        for (int i = 0; i < monthDataList.size(); i++) {
                            int val = parseMonthNumber(monthDataList.get(i).getMonth());
                            if (val > 0 && val == needed) {
                                monthIndex = i;
                                break;
                            }
                        }
                    }
                }
                if (monthIndex == -1) {
                    int needed = parseMonthNumber(monthStr);
                    if (needed > 0) {
                        int best = Integer.MIN_VALUE;
                        int bestIdx = -1;
                        for (int i = 0; i < monthDataList.size(); i++) {
                            int val = parseMonthNumber(monthDataList.get(i).getMonth());
                            if (val > 0 && val <= needed && val > best) {
                                best = val;
                                bestIdx = i;
                            }
                        }
                        if (bestIdx != -1) monthIndex = bestIdx;
                        else monthIndex = 0;
                    } else {
                        monthIndex = 0;
                    }
                }

                // 把最终 monthIndex 缓存到成员变量（供外部查询）
                final int finalIndex = Math.max(0, Math.min(monthIndex, monthDataList.size() - 1));
                selectedMonthPos = finalIndex;

                // 程序化切换，尽量不触发回调
                isProgrammaticSwitch = true;
                // The flag is raised only inside the layout callback, so a month tap before that
                // pass is still delivered.
                try {
                    tabLayout.setCurrentTab(finalIndex);
                } catch (Exception ignored) {
                    // 兜底延迟重试
                    tabLayout.postDelayed(() -> {
                        try { tabLayout.setCurrentTab(finalIndex); } catch (Exception ignored2) {}
                    }, 50);
                } finally {
                    tabLayout.postDelayed(() -> isProgrammaticSwitch = false, 50);
                }

                // 移除 listener，防止重复执行
                tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /** 设置外层 actionTab 的两个标题 */
    public void setActionTabTexts(String left, String right) {
        // Always exactly two entries, matching the 0..1 range enforced by setActionTabSelected.
        actionTabEntities.clear();
        actionTabEntities.add(new TabEntity(left));
        actionTabEntities.add(new TabEntity(right));
        actionTab.setTabData(actionTabEntities);
    }

    /** 程序化设置 actionTab 的选中项（不会触发 listener） */
    public void setActionTabSelected(int index) {
        // Clamped to the two action entries: -3 becomes 0 and 7 becomes 1.
        if (index < 0) {
            index = 0;
        }
        if (index > 1) {
            index = 1;
        }
        isProgrammaticActionSwitch = true;
        actionTab.setCurrentTab(index);
        isProgrammaticActionSwitch = false;
    }

    /** 返回当前 header 的选中年份（若无返回 null） */
    public Integer getSelectedYear() {
        // Prefers the stored position and falls back to the adapter's selection; null only when
        // neither points inside yearDataList.
        if (selectedYearPos >= 0 && selectedYearPos < yearDataList.size()) {
            return yearDataList.get(selectedYearPos).getName();
        }
        // 兜底：从 adapter 拿
        int adapterPos = yearAdapter != null ? yearAdapter.getSelectedPosition() : -1;
        if (adapterPos >= 0 && adapterPos < yearDataList.size()) return yearDataList.get(adapterPos).getName();
        return null;
    }

    /** 返回当前 header 的选中月份文本（若无返回 null） */
    public String getSelectedMonth() {
        if (selectedMonthPos >= 0 && selectedMonthPos < monthDataList.size()) {
            return monthDataList.get(selectedMonthPos).getMonth();
        }
        // 兜底：从 tabLayout 当前位置拿（避免 selectedMonthPos 未设置时）
        int tabPos = tabLayout != null ? tabLayout.getCurrentTab() : -1;
        if (tabPos >= 0 && tabPos < monthDataList.size()) {
            return monthDataList.get(tabPos).getMonth();
        }
        // 再兜底：若有月份数据，返回第一个
        if (!monthDataList.isEmpty()) return monthDataList.get(0).getMonth();
        return null;
    }

    /**
     * Returns selectedYearPos unchecked against yearDataList; only a negative value falls back to
     * the adapter.
     */
    public int getSelectedYearPosition() {
        if (selectedYearPos >= 0) return selectedYearPos;
        return yearAdapter != null ? yearAdapter.getSelectedPosition() : -1;
    }

    /**
     * Like getSelectedYearPosition, a stored non-negative value is returned without a bounds
     * check.
     */
    public int getSelectedMonthPosition() {
        if (selectedMonthPos >= 0) return selectedMonthPos;
        return tabLayout != null ? tabLayout.getCurrentTab() : -1;
    }

    /**
     * Animates over 200 ms only if the item is currently laid out; otherwise the indicator stays
     * put. Example: item left 300, width 120, indicator width 40 gives translationX 340.
     */
    private void moveYearIndicator(int position) {
        View targetView = yearLayoutManager.findViewByPosition(position);
        if (targetView == null) return;
        float targetCenterX = targetView.getLeft() + targetView.getWidth() / 2f;
        float indicatorX = targetCenterX - yearIndicator.getWidth() / 2f;
        yearIndicator.animate().translationX(indicatorX).setDuration(200).start();
    }

    /**
     * Jumps without animation. If the item is off screen it first scrolls so the item's left edge
     * sits at the strip's center, then measures on the following post.
     */
    private void moveYearIndicatorImmediately(int position) {
        // Stops any fling so the scroll does not move the item after its position is measured.
        rvYear.stopScroll();
        rvYear.post(() -> {
            View targetView = yearLayoutManager.findViewByPosition(position);
            if (targetView == null) {
                int offset = rvYear.getWidth() / 2;
                yearLayoutManager.scrollToPositionWithOffset(position, offset);
                rvYear.post(() -> {
                    View scrolledTargetView = yearLayoutManager.findViewByPosition(position);
                    if (scrolledTargetView != null) {
                        float targetCenterX = scrolledTargetView.getLeft() + scrolledTargetView.getWidth() / 2f;
                        float indicatorX = targetCenterX - yearIndicator.getWidth() / 2f;
                        yearIndicator.setTranslationX(indicatorX);
                    }
                });
            } else {
                float targetCenterX = targetView.getLeft() + targetView.getWidth() / 2f;
                float indicatorX = targetCenterX - yearIndicator.getWidth() / 2f;
                yearIndicator.setTranslationX(indicatorX);
            }
        });
    }

    // -----------------------------
    // 自动隐藏（内部）
    // -----------------------------

    /** 将 header 绑定到某个 RecyclerView（滚动时自动隐藏/显示）。传 null 时不做任何处理 */
    public void attachToRecyclerView(RecyclerView rv) {
        // Detaching first ensures that at most one scroll listener from this header is ever bound,
        // even when switching lists.
        if (rv == null) return;
        detachFromRecyclerView(); // 先清理之前的
        observedRecyclerView = rv;
        autoHideScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!autoHideEnabled) return;
                // Example with the default threshold of 20: three scrolls of dy 8 reach 24 and
                // hide the header; an upward dy then starts again from 0.
                if (dy > 0) {
                    if (accumulatedDy < 0) accumulatedDy = 0;
                    accumulatedDy += dy;
                } else if (dy < 0) {
                    if (accumulatedDy > 0) accumulatedDy = 0;
                    accumulatedDy += dy;
                } else return;

                // The total resets only when the header toggles, so scrolling further in the same
                // direction builds a new total from zero.
                if (!isHeaderHidden && accumulatedDy > hideThresholdPx) {
                    hideHeader();
                    accumulatedDy = 0;
                } else if (isHeaderHidden && accumulatedDy < -hideThresholdPx) {
                    showHeader();
                    accumulatedDy = 0;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!autoHideEnabled) return;
                if (!recyclerView.canScrollVertically(-1)) {
                    showHeader();
                }
            }
        };
        observedRecyclerView.addOnScrollListener(autoHideScrollListener);
    }

    /** 解绑 */
    public void detachFromRecyclerView() {
        // Clears the bound list and resets the scroll total; the header's current shown or hidden
        // state is left as is.
        if (observedRecyclerView != null && autoHideScrollListener != null) {
            try {
                observedRecyclerView.removeOnScrollListener(autoHideScrollListener);
            } catch (Exception ignored) {}
        }
        observedRecyclerView = null;
        autoHideScrollListener = null;
        accumulatedDy = 0;
    }

    public void setAutoHideEnabled(boolean enabled) {
        // Disabling shows the header again and clears the total, so a later enable starts from a
        // visible header.
        autoHideEnabled = enabled;
        if (!enabled) {
            accumulatedDy = 0;
            showHeader();
        }
    }

    public void setHideThresholdDp(int dp) {
        // Rounds to the nearest pixel, for example 10 dp at density 2.75 gives 28. Negative dp
        // counts as 0, and any result of 0 is raised to 1.
        int px = (int) ((dp < 0 ? 0 : dp) * getResources().getDisplayMetrics().density + 0.5f);
        hideThresholdPx = px > 0 ? px : 1;
    }

    public void setAutoHideAnimationDuration(int ms) {
        animDurationMs = ms < 0 ? 0 : ms;
    }

    /**
     * Marked hidden as soon as the animation starts. With no height yet it reposts itself until
     * measured, then slides up by its full height.
     */
    public void hideHeader() {
        if (isHeaderHidden) return;
        int h = getHeight();
        if (h <= 0) {
            post(this::hideHeader);
            return;
        }
        animate().cancel();
        animate().translationY(-h)
                .setDuration(animDurationMs)
                .start();
        isHeaderHidden = true;
    }

    public void showHeader() {
        // Returns early only when both the flag is clear and the view sits at 0, so a leftover
        // offset is still animated back.
        if (!isHeaderHidden && getTranslationY() == 0) return;
        animate().cancel();
        animate().translationY(0f)
                .setDuration(animDurationMs)
                .start();
        isHeaderHidden = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unbinds the scroll listener when leaving the window; after reattachment it stays unbound
        // until attachToRecyclerView is called again.
        super.onDetachedFromWindow();
        detachFromRecyclerView();
    }
}
