/*
 * Hosts a two-page pager, with motion at index 0 and dynamic at index 1, under one year/month
 * header. It keeps the header and the visible page supplied with month ranges from a per-page menu
 * fetched over HTTP. Page changes, year picks, the primary click and the public switch methods all
 * get their menu through ensureMenuLoadedForPage. That method runs its callback at once from
 * menuCache, or queues it while one request per page is in flight. The response is parsed into
 * YearResponse lists and cached, then the queued callbacks run on the main thread; a failed
 * request runs them too, with nothing cached. A chosen MonthResponse reaches a page either through
 * deliverMonthResponseToCurrent, which routes by currentIndex, or through a direct onMonthSelected
 * call.
 */
package com.zenravik.a19m.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenravik.a19m.Adapter.SoundPagerAdapter;
import com.zenravik.a19m.R;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.other.GlobalConfig;
import com.zenravik.a19m.response.MonthResponse;
import com.zenravik.a19m.response.YearResponse;
import com.zenravik.a19m.widget.YearMonthHeaderView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundFragment extends Fragment {

    private ViewPager2 viewPager;
    private YearMonthHeaderView headerView;

    /**
     * The index in this list is the pager position, and it is also the key used by currentIndex,
     * menuCache and the other maps; onCreateView puts motion at 0 and dynamic at 1.
     */
    private List<Fragment> fragmentList;
    private MotionFragment motionFragment;
    private DynamicFragment dynamicFragment;

    /**
     * Page last reported by onPageSelected; header actions and deliverMonthResponseToCurrent act
     * on whatever this holds at the moment they run, not when a request started.
     */
    private int currentIndex = 0;


    /**
     * Parsed menu per page index; a missing key means no successful load yet, so a failed request
     * leaves it out and the next ensureMenuLoadedForPage call sends a new request.
     */
    private final Map<Integer, List<YearResponse>> menuCache = new HashMap<>();
    /**
     * True while a request for that page is in flight, so repeated calls queue callbacks instead
     * of sending a second request.
     */
    private final Map<Integer, Boolean> menuLoading = new HashMap<>();
    /**
     * Callbacks waiting for a page's menu; the list is run and cleared on both success and
     * failure.
     */
    private final Map<Integer, List<Runnable>> pendingCallbacks = new HashMap<>();

    /**
     * Action tab picked in the header (0 motion, 1 dynamic), held until the primary click consumes
     * it; -1 means none, and a click then does nothing.
     */
    private int pendingActionIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sound, container, false);

        // The container is optional in the layout; without it headerView stays null and every
        // header call below is guarded.
        ViewGroup headerContainer = view.findViewById(R.id.header_container);
        if (headerContainer != null) {
            headerView = new YearMonthHeaderView(requireContext());
            headerContainer.removeAllViews();
            headerContainer.addView(headerView);
        }

        viewPager = view.findViewById(R.id.viewPager);

        fragmentList = new ArrayList<>();
         motionFragment = new MotionFragment();
         dynamicFragment = new DynamicFragment();
        fragmentList.add(motionFragment);
        fragmentList.add(dynamicFragment);

        SoundPagerAdapter adapter = new SoundPagerAdapter(this, fragmentList);
        viewPager.setAdapter(adapter);

        // Keeping both pages alive preserves each page's state across switches; with swiping off,
        // pages change only through setCurrentItem.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.setUserInputEnabled(false);

        // Seeding both pages with false keeps the Boolean unboxing in ensureMenuLoadedForPage from
        // meeting null; other indexes are covered by its containsKey check.
        menuLoading.put(0, false);
        menuLoading.put(1, false);
        pendingCallbacks.put(0, new ArrayList<>());
        pendingCallbacks.put(1, new ArrayList<>());

        if (headerView != null) {
            headerView.setOnHeaderActionListener(new YearMonthHeaderView.OnHeaderActionListener() {
                @Override
                public void onYearSelected(int year, int position) {
                    // The page is captured now so the callback reads that page's cache even if the
                    // user switches page before the request returns; the month still goes to
                    // whichever page is current then.
                    int pageIndex = currentIndex;
                    List<YearResponse> cached = menuCache.get(pageIndex);
                    if (cached != null && !cached.isEmpty()) {
                        YearResponse found = null;
                        for (YearResponse y : cached) {
                            // getName holds the year read with getInt, compared here against the
                            // boxed year.
                            if (y.getName().equals(year)) { found = y; break; }
                        }
                        if (found != null) {
                            headerView.setMonthsForYear(found.getMotion_data(), 0);
                            MonthResponse first = (found.getMotion_data() != null && !found.getMotion_data().isEmpty())
                                    ? found.getMotion_data().get(0) : null;
                            deliverMonthResponseToCurrent(first);
                            return;
                        }
                    }

                    // Reached when the page has no cached menu or the year is absent from it; in
                    // the latter case the callback runs at once, finds no match and leaves the
                    // header unchanged.
                    ensureMenuLoadedForPage(pageIndex, () -> {
                        List<YearResponse> latest = menuCache.get(pageIndex);
                        if (latest == null || latest.isEmpty()) return;
                        for (YearResponse y : latest) {
                            if (y.getName().equals(year)) {
                                headerView.setMonthsForYear(y.getMotion_data(), 0);
                                MonthResponse first = (y.getMotion_data() != null && !y.getMotion_data().isEmpty())
                                        ? y.getMotion_data().get(0) : null;
                                deliverMonthResponseToCurrent(first);
                                break;
                            }
                        }
                    });
                }

                @Override
                public void onMonthSelected(MonthResponse month, int monthIndex) {
                    deliverMonthResponseToCurrent(month);
                }

                @Override
                public void onActionTabSelected(int index, String label) {
                    pendingActionIndex = index;
                    if (headerView != null) headerView.setActionTabSelected(index);
                }

                @Override
                public void onPrimaryClick(int year, String month) {
                    // Reading and resetting before dispatch makes each tab choice good for one
                    // click only.
                    int idx = pendingActionIndex;
                    pendingActionIndex = -1;
                    if (idx == 0) {
                        switchToMotion(year, month);
                    } else if (idx == 1) {
                        switchToDynamic(year, month);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Adapter and pager settings are applied again here, with the offscreen limit fixed at
        // two, matching the two entries in fragmentList.
        viewPager.setAdapter(new SoundPagerAdapter(this, fragmentList));
        viewPager.setOffscreenPageLimit(2);
        viewPager.setUserInputEnabled(false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int newIndex) {
                super.onPageSelected(newIndex);

                // Visibility hooks fire only on a real change, so reselecting the current page
                // does not toggle them; currentIndex moves only after both calls.
                if (currentIndex != newIndex) {
                    Fragment oldFragment = fragmentList.get(currentIndex);
                    if (oldFragment instanceof PageVisibility) ((PageVisibility) oldFragment).onPageInvisible();

                    Fragment newFragment = fragmentList.get(newIndex);
                    if (newFragment instanceof PageVisibility) ((PageVisibility) newFragment).onPageVisible();

                    currentIndex = newIndex;
                }

                // Runs on every selection, changed or not, so the header ends up showing this
                // page's years once its menu is available.
                ensureMenuLoadedForPage(newIndex, () -> {
                    List<YearResponse> cached = menuCache.get(newIndex);
                    if (cached != null && !cached.isEmpty() && headerView != null) {
                        headerView.setYears(cached);
                        Integer selectedYear = headerView.getSelectedYear();
                        String selectedMonth = headerView.getSelectedMonth();
                        // A month kept from the other page is looked up in this page's menu; if
                        // this menu lacks it, findMonthResponse gives null and the page receives
                        // null. With no selection, the first year's first month is used.
                        if (selectedYear != null && selectedMonth != null) {
                            MonthResponse month = findMonthResponse(newIndex, selectedYear, selectedMonth);
                            deliverMonthResponseToCurrent(month);
                        } else {
                            YearResponse firstYear = cached.get(0);
                            headerView.setMonthsForYear(firstYear.getMotion_data(), 0);
                            MonthResponse firstMonth = (firstYear.getMotion_data() != null && !firstYear.getMotion_data().isEmpty())
                                    ? firstYear.getMotion_data().get(0) : null;
                            deliverMonthResponseToCurrent(firstMonth);
                        }
                    }
                });
            }
        });

        // The pager's first child is cast to RecyclerView, and its private touch slop is tripled
        // through reflection, so a drag must travel three times as far before it counts as a
        // scroll; if the field cannot be read or written, the exception is printed and the default
        // stays.
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        try {
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int currentSlop = (int) touchSlopField.get(recyclerView);
            touchSlopField.set(recyclerView, currentSlop * 3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posting defers the jump to page 0 until after this method has returned.
        if (!fragmentList.isEmpty()) {
            viewPager.post(() -> viewPager.setCurrentItem(0, false));
        }
    }


    /**
     * Jumps without animation; a call made while the pager is null is ignored.
     */
    public void switchToPage(int position) {
        if (viewPager != null) viewPager.setCurrentItem(position, false);
    }


    /**
     * Shows page 1 first, then, once its menu is available, resolves the requested year and month,
     * falling back to the nearest earlier month of that year. It refreshes the header and hands
     * the result to DynamicFragment directly rather than by currentIndex.
     */
    public void switchToDynamic(int year, String month) {
        viewPager.setCurrentItem(1, false);
        ensureMenuLoadedForPage(1, () -> {
            MonthResponse targetMonth = findMonthResponse(1, year, month);

            List<MonthResponse> months = null;
            YearResponse selectedYearResp = null;
            List<YearResponse> cached = menuCache.get(1);
            int index = 0;

            if (cached != null) {
                for (YearResponse y : cached) {
                    if (y.getName().equals(year)) {
                        selectedYearResp = y;
                        months = y.getMotion_data();
                        break;
                    }
                }
            }


            // Example: a request for "03" in a year whose months are "01", "02" and "05" has no
            // exact match, so findClosestMonthInYear picks "02"; when the year itself is absent,
            // targetMonth stays null.
            if (targetMonth == null) {
                if (selectedYearResp != null) {
                    MonthFindResult result = findClosestMonthInYear(selectedYearResp, month);
                    if (result != null) {
                        targetMonth = result.month;
                        index = result.index;
                    }
                }
            } else {

                if (months != null) {
                    for (int i = 0; i < months.size(); i++) {
                        if (months.get(i).getMonth().equals(targetMonth.getMonth())) {
                            index = i;
                            break;
                        }
                    }
                }
            }

            // runOnUiThread runs the block at once when already on the main thread and posts it
            // otherwise; the header list is reset to the year's months, then asked to select
            // monthToSelect by value.
            if (months != null && headerView != null) {
                String monthToSelect = (targetMonth != null) ? targetMonth.getMonth() : null;
                // A final copy of months so the UI-thread lambda can capture it.
                List<MonthResponse> monthsCopy = months;
                requireActivity().runOnUiThread(() -> {
                    headerView.setMonthsForYear(monthsCopy, 0);
                    headerView.selectMonthByValueWhenReady(year, monthToSelect);
                });
            }

            // The page receives null when the request failed or the year is not in the menu.
            if (dynamicFragment != null) {
                dynamicFragment.onMonthSelected(targetMonth);
            }        });
    }
    /**
     * 切换到 Motion Tab
     */
    public void switchToMotion(int year, String month) {
        // Mirrors switchToDynamic for page 0 and MotionFragment, with the same exact-then-closest
        // month lookup.
        viewPager.setCurrentItem(0, false);
        ensureMenuLoadedForPage(0, () -> {
            MonthResponse targetMonth = findMonthResponse(0, year, month);

            List<MonthResponse> months = null;
            YearResponse selectedYearResp = null;
            int index = 0;
            List<YearResponse> cached = menuCache.get(0);
            if (cached != null) {
                for (YearResponse y : cached) {
                    if (y.getName().equals(year)) {
                        selectedYearResp = y;
                        months = y.getMotion_data();
                        break;
                    }
                }
            }


            if (targetMonth == null) {
                if (selectedYearResp != null) {
                    MonthFindResult result = findClosestMonthInYear(selectedYearResp, month);
                    if (result != null) {
                        targetMonth = result.month;
                        index = result.index;
                    }
                }
            } else {
                if (months != null) {
                    for (int i = 0; i < months.size(); i++) {
                        if (months.get(i).getMonth().equals(targetMonth.getMonth())) {
                            index = i;
                            break;
                        }
                    }
                }
            }

            if (months != null && headerView != null) {
                String monthToSelect = (targetMonth != null) ? targetMonth.getMonth() : null;
                List<MonthResponse> monthsCopy = months;
                requireActivity().runOnUiThread(() -> {
                    headerView.setMonthsForYear(monthsCopy, 0);
                    headerView.selectMonthByValueWhenReady(year, monthToSelect);
                });
            }

            if (motionFragment != null) {
                motionFragment.onMonthSelected(targetMonth);
            }
        });
    }

    /**
     * Routes by currentIndex as read at call time; a null month is passed on as is, and indexes
     * other than 0 and 1 drop it.
     */
    private void deliverMonthResponseToCurrent(MonthResponse monthResponse) {
        int cur = currentIndex;
        if (cur == 0) {
            if (motionFragment != null) motionFragment.onMonthSelected(monthResponse);
            return;
        }
        if (cur == 1) {
            if (dynamicFragment != null) dynamicFragment.onMonthSelected(monthResponse);
            return;
        }
    }

    /**
     * 懒加载某个 tab 的 menu（动作名/动态菜单），并执行回调
     */
    private void ensureMenuLoadedForPage(int pageIndex, Runnable callback) {
        // A cached list counts as loaded even when empty, so an empty menu is not fetched again.
        if (menuCache.containsKey(pageIndex) && menuCache.get(pageIndex) != null) {
            if (callback != null) callback.run();
            return;
        }

        // Callbacks are queued before the loading check, so every call made while a request runs
        // is served by that single response.
        List<Runnable> list = pendingCallbacks.get(pageIndex);
        if (list == null) { list = new ArrayList<>(); pendingCallbacks.put(pageIndex, list); }
        if (callback != null) list.add(callback);

        if (menuLoading.containsKey(pageIndex) && menuLoading.get(pageIndex)) return;
        menuLoading.put(pageIndex, true);

        loadMenuForPage(pageIndex);
    }

    /**
     * 根据页码加载对应路径的 menu（page 0 -> motion, page 1 -> dynamic）
     */
    private void loadMenuForPage(int pageIndex) {
        // Page 0 uses the motion menu path; any other index uses the dynamic one.
        String base = GlobalConfig.getInstance().getBaseUrl();
        String url = (pageIndex == 0) ? (base + "motion/getmotionmenu") : (base + "dynamic/getdynamicmenu");

        OkHttpUtils.sendRequest(url, "GET", new HashMap<>(), null, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String resp = response.body().string();
                    JSONObject json = new JSONObject(resp);
                    // Only code 1 counts as success; any other code takes the failure path, which
                    // still drains the queued callbacks.
                    if (json.getInt("code") == 1) {
                        JSONArray dataArray = json.getJSONArray("data");
                        // Parsing happens on the callback's thread; the fragment's maps and header
                        // are touched only inside runOnUiThread.
                        List<YearResponse> years = parseMenuJson(dataArray);

                        requireActivity().runOnUiThread(() -> {
                            // Cache and flag are set before the callbacks run, so a callback that
                            // calls ensureMenuLoadedForPage again is served from the cache.
                            menuCache.put(pageIndex, years);
                            menuLoading.put(pageIndex, false);

                            // When this page is showing, the header gets the first year and its
                            // first month is delivered before the queued callbacks run; a queued
                            // switch request then delivers its own month last, and that is the
                            // month the page keeps.
                            if (currentIndex == pageIndex && headerView != null) {
                                headerView.setYears(years);
                                if (!years.isEmpty()) {
                                    YearResponse firstYear = years.get(0);
                                    headerView.setMonthsForYear(firstYear.getMotion_data(), 0);
                                    MonthResponse firstMonth = (firstYear.getMotion_data() != null && !firstYear.getMotion_data().isEmpty())
                                            ? firstYear.getMotion_data().get(0) : null;
                                    deliverMonthResponseToCurrent(firstMonth);
                                }
                            }

                            // Each callback runs inside its own try, so one that throws does not
                            // stop the rest.
                            List<Runnable> callbacks = pendingCallbacks.get(pageIndex);
                            if (callbacks != null) {
                                for (Runnable r : callbacks) {
                                    try { r.run(); } catch (Exception ex) { ex.printStackTrace(); }
                                }
                                callbacks.clear();
                            }
                        });
                    } else {
                        onFailure(call, new IOException("menu code " + json.getInt("code")));
                    }
                } catch (Exception e) {
                    // A body that is not the menu, or a fragment that has left its activity, ends
                    // as a failed call does.
                    onFailure(call, new IOException(e));
                }
            }

            /**
             * The maps and the queued callbacks are the main thread's, so they are handled there;
             * once the fragment has left its activity, nothing is.
             */
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    // Callbacks run with no cached menu, so the switch methods pass null to their
                    // page and the other callbacks return without change.
                    menuLoading.put(pageIndex, false);
                    List<Runnable> callbacks = pendingCallbacks.get(pageIndex);
                    if (callbacks != null) {
                        for (Runnable r : callbacks) {
                            try { r.run(); } catch (Exception ex) { ex.printStackTrace(); }
                        }
                        callbacks.clear();
                    }
                });
            }
        });
    }

    /**
     * menu 的 JSON 解析
     */
    private List<YearResponse> parseMenuJson(JSONArray dataArray) throws Exception {
        // Each data item needs an int name and a motion_data array whose entries have a month
        // string and long sta_time and end_time; a missing or mistyped key throws, and onResponse
        // treats that as a failure. Server order is kept, which is why index 0 serves as the
        // default year and month.
        List<YearResponse> years = new ArrayList<>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.getJSONObject(i);
            YearResponse y = new YearResponse();
            y.setName(item.getInt("name"));

            List<MonthResponse> months = new ArrayList<>();
            JSONArray monthArray = item.getJSONArray("motion_data");
            for (int j = 0; j < monthArray.length(); j++) {
                JSONObject m = monthArray.getJSONObject(j);
                MonthResponse mr = new MonthResponse();
                mr.setMonth(m.getString("month"));
                mr.setSta_time(m.getLong("sta_time"));
                mr.setEnd_time(m.getLong("end_time"));
                months.add(mr);
            }
            y.setMotion_data(months);
            years.add(y);
        }
        return years;
    }

    /**
     * Exact match only: the first year equal to year, then a month string equal to month; returns
     * null when the page is not cached, an argument is null or nothing matches, and searches no
     * year after the first match.
     */
    private MonthResponse findMonthResponse(int pageIndex, Integer year, String month) {
        List<YearResponse> cached = menuCache.get(pageIndex);
        if (cached == null) return null;
        if (year == null || month == null) return null;
        for (YearResponse y : cached) {
            if (y.getName().equals(year)) {
                List<MonthResponse> months = y.getMotion_data();
                if (months == null) return null;
                for (MonthResponse m : months) {
                    if (month.equals(m.getMonth())) return m;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Compares months by the digits in their strings. Example: target "03" gives 3, and months
     * "01", "02", "05" give 1, 2, 5; none equals 3, and the largest value at most 3 is 2, so index
     * 1 is returned. A target with no digits or a value of 0, or one below every month, returns
     * the first month.
     */
    private MonthFindResult findClosestMonthInYear(YearResponse yearResponse, String target) {
        List<MonthResponse> months = yearResponse.getMotion_data();
        if (months == null || months.isEmpty()) return null;

        int targetVal = -1;
        // A failed parse, such as digits too long for an int, leaves -1 and so selects the first
        // month.
        try {
            String digits = target == null ? "" : target.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) targetVal = Integer.parseInt(digits);
        } catch (Exception ignored) {}

        if (targetVal <= 0) return new MonthFindResult(months.get(0), 0);

        int bestIndex = -1;
        int bestVal = Integer.MIN_VALUE;
        for (int i = 0; i < months.size(); i++) {
            MonthResponse m = months.get(i);
            int val = -1;
            try {
                String digits = (m.getMonth() == null) ? "" : m.getMonth().replaceAll("[^0-9]", "");
                if (!digits.isEmpty()) val = Integer.parseInt(digits);
            } catch (Exception ignored) {}
            if (val == targetVal) return new MonthFindResult(m, i);
            // A month whose string has no digits keeps -1, which is at most any positive target,
            // so it can be chosen when no numbered month qualifies; ties keep the earliest index
            // because the test is strictly greater.
            if (val <= targetVal && val > bestVal) { bestVal = val; bestIndex = i; }
        }
        if (bestIndex != -1) return new MonthFindResult(months.get(bestIndex), bestIndex);
        return new MonthFindResult(months.get(0), 0);
    }

    /**
     * Pairs the chosen month with its position in the year's list.
     */
    private static class MonthFindResult {
        MonthResponse month;
        int index;
        MonthFindResult(MonthResponse m, int i) { month = m; index = i; }
    }
}
