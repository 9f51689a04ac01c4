package com.zenravik.a19m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenravik.a19m.Adapter.YearIndicatorAdapter;
import com.zenravik.a19m.Utils.DateUtils;
import com.zenravik.a19m.Utils.ParamUtils;
import com.zenravik.a19m.other.YearMonthController;
import com.zenravik.a19m.response.MonthResponse;
import com.zenravik.a19m.response.YearResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The parts that no screen hosts, each through its own code in a plain activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class UnhostedPartsTest {
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    @Test
    public void yearMonthControllerFollowsTapsAndSelectsWithoutThem() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        RecyclerView rvYear = new RecyclerView(activity), rvMonth = new RecyclerView(activity);
        View yearInd = new View(activity), monthInd = new View(activity), monthBg = new View(activity);
        root.addView(rvYear, -1, -2);
        root.addView(yearInd, 20, 4);
        root.addView(rvMonth, -1, -2);
        root.addView(monthInd, 20, 4);
        root.addView(monthBg, 60, 30);
        activity.setContentView(root);
        List<MonthResponse> months = new ArrayList<>();
        for (String m : new String[]{"1月", "2月", "3月"}) {
            MonthResponse r = new MonthResponse();
            r.setMonth(m);
            months.add(r);
        }
        YearMonthController c = new YearMonthController(rvYear, rvMonth, yearInd, monthInd, monthBg,
                years(2025, 2024, 2023), months, new YearMonthController.Callback() {
            public void onYearChanged(int pos) { heard.add("year " + pos); }
            public void onMonthChanged(int pos) { heard.add("month " + pos); }
        });
        idle();

        rvYear.getChildAt(1).performClick();
        rvMonth.getChildAt(2).performClick();
        idle();
        rvYear.getChildAt(1).performClick(); // the selected year again: nothing
        idle();
        assertEquals(Arrays.asList("year 1", "month 2"), heard);
        assertSelected(rvYear, 1, yearInd);
        assertSelected(rvMonth, 2, monthInd);
        assertSelected(rvMonth, 2, monthBg);

        c.selectYear(2);
        c.selectMonth(0);
        idle();
        assertEquals(Arrays.asList("year 1", "month 2", "year 2", "month 0"), heard);
        assertSelected(rvYear, 2, yearInd);
        assertSelected(rvMonth, 0, monthInd);
    }

    @Test
    public void yearIndicatorColoursTheSelectedYearAndReportsTapsOnOthers() {
        LinearLayout bar = new LinearLayout(activity);
        YearIndicatorAdapter adapter = new YearIndicatorAdapter(activity, years(2025, 2024), pos -> heard.add("year " + pos));
        // What the navigator does: rebuild the titles when the adapter tells of a change.
        DataSetObserver navigator = new DataSetObserver() {
            @Override
            public void onChanged() {
                bar.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) bar.addView((View) adapter.getTitleView(activity, i));
            }
        };
        adapter.registerDataSetObserver(navigator);
        navigator.onChanged();
        assertEquals("2025 white, 2024 gray, ", titles(bar));

        bar.getChildAt(1).performClick();
        assertEquals("2025 gray, 2024 white, ", titles(bar));
        assertEquals(Arrays.asList("year 1"), heard);

        View selected = bar.getChildAt(1);
        selected.performClick();
        assertSame(selected, bar.getChildAt(1));
        assertEquals(Arrays.asList("year 1"), heard);
    }

    @Test
    public void paramUtilsPassesNumbersOnly() {
        assertEquals("1700000000", ParamUtils.safeNumberParam(1700000000L));
        assertEquals("0", ParamUtils.safeNumberParam("abc"));
        assertEquals("0", ParamUtils.safeNumberParam(null));
    }

    @Test
    public void dateUtilsFormatsInTheDefaultZoneUnlessGivenOne() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // 1700000000 s is 2023-11-14 22:13:20 UTC, already the 15th in Shanghai.
            assertEquals("2023-11-15", DateUtils.formatSecondsToDate(1700000000L));
            assertEquals("2023-11-14", DateUtils.formatWithTimezone(1700000000000L, "UTC"));
            assertEquals("2025-1-5", DateUtils.formatToSimplifiedDate(1736006400000L)); // 2025-01-05 00:00 Shanghai
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void indexActivityIsRegisteredAndStartsBlank() throws Exception {
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, IndexActivity.class), 0);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    private static List<YearResponse> years(int... names) {
        List<YearResponse> list = new ArrayList<>();
        for (int n : names) {
            YearResponse y = new YearResponse();
            y.setName(n);
            list.add(y);
        }
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Only row pos is selected, and the marker view stands centred under it. */
    private static void assertSelected(RecyclerView rv, int pos, View marker) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            assertEquals("row " + i, i == pos, rv.getLayoutManager().findViewByPosition(i).isSelected());
        }
        View row = rv.getLayoutManager().findViewByPosition(pos);
        assertEquals(row.getLeft() + row.getWidth() / 2f, marker.getTranslationX() + marker.getWidth() / 2f, 0.5f);
    }

    private static String titles(LinearLayout bar) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView tv = bar.getChildAt(i).findViewById(R.id.tv_year);
            int c = tv.getCurrentTextColor();
            s.append(tv.getText()).append(c == Color.WHITE ? " white, " : c == Color.GRAY ? " gray, " : " other, ");
        }
        return s.toString();
    }

    @Test
    public void monthBackgroundFollowsTheListToATappedMonth() {
        LinearLayout root = new LinearLayout(activity);
        RecyclerView rvMonth = new RecyclerView(activity);
        View monthBg = new View(activity);
        root.addView(rvMonth, 300, -2);
        root.addView(monthBg, 60, 30);
        activity.setContentView(root);
        List<MonthResponse> months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            months.add(new MonthResponse());
            months.get(m - 1).setMonth(m + "月");
        }
        new YearMonthController(new RecyclerView(activity), rvMonth, new View(activity), new View(activity), monthBg, years(2025), months, null);
        idle();
        View tapped = rvMonth.getChildAt(6); // right of the centre: the list scrolls it there
        tapped.performClick();
        idle();
        idle();
        assertEquals(tapped.getLeft() + tapped.getWidth() / 2f, monthBg.getTranslationX() + monthBg.getWidth() / 2f, 0.5f);
    }
}
