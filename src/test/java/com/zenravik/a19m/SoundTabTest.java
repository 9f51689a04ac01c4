/*
 * Opens MainActivity on the sound tab and checks that SoundFragment's year/month header steers its
 * two pages, the course list and the post list. It also checks that taps in those lists open the
 * right screens or dialogs. Helpers find views by their shown text and click the nearest ancestor
 * with a click listener, so tests read like a user's taps; each tap settles, then idles the main
 * looper a further 100 ms for the header. Later tests reach SwipeRefreshLayout's refresh listener
 * and a private menu-loading method through reflection. They also swap the a19m.baseUrl system
 * property to send requests to error, unreachable or delayed servers.
 */
package com.zenravik.a19m;

import static com.zenravik.a19m.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenravik.a19m.Adapter.SoundDynamicAdapter;
import com.zenravik.a19m.Fragment.DynamicFragment;
import com.zenravik.a19m.Fragment.MotionFragment;
import com.zenravik.a19m.Fragment.SoundFragment;
import com.zenravik.a19m.response.DynamicItemDateArrResponse;
import com.zenravik.a19m.widget.YearMonthHeaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The sound tab: SoundFragment's header over MotionFragment and DynamicFragment, in MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class SoundTabTest {
    /**
     * These four fields are set by open(); every test that uses them calls open first, and
     * reopening replaces them.
     */
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private SoundFragment sound;
    private YearMonthHeaderView header;

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /** Opens the app and picks the sound item of the bottom navigation, as a user does. */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.sound);
        settleHeader();
        // The loop keeps the last SoundFragment it meets in the activity's fragment manager.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SoundFragment) sound = (SoundFragment) f;
        }
        // The header is taken as the first child of header_container; withText and tap search it
        // directly.
        header = (YearMonthHeaderView) ((ViewGroup) sound.getView().findViewById(R.id.header_container)).getChildAt(0);
    }

    private View page(Class<? extends Fragment> type) {
        for (Fragment f : sound.getChildFragmentManager().getFragments()) {
            // Returns the view of the first child fragment of that type in the pager; a missing
            // page fails with the type's simple name.
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static TextView withText(View v, String text) {
        // The search is depth-first in child order and returns the first exact match of the whole
        // text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text (or the nearest clickable ancestor, e.g. a tab or a list row). */
    private static void tap(View root, String text) {
        View v = withText(root, text);
        // Asserting first makes a missing text fail with the text as the message, instead of a
        // NullPointerException in the loop.
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settleHeader();
    }

    /** Settles, then lets pass the 80 ms in which the header takes a month switch of its own for no tap, as a user's next tap does. */
    private static void settleHeader() {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps child c of date group g in DynamicFragment's list. */
    private void tapPost(int g, int c) {
        RecyclerView rv = page(DynamicFragment.class).findViewById(R.id.rvData);
        // g and c are adapter positions; view holders exist only for rows laid out on screen, so
        // both must be visible.
        RecyclerView grid = rv.findViewHolderForAdapterPosition(g).itemView.findViewById(R.id.recycler_item);
        grid.findViewHolderForAdapterPosition(c).itemView.performClick();
        settle();
    }

    /** Checks the latest dialog's message; presses its positive button when press. */
    private static AlertDialog dialog(String message, boolean press) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // settle runs even without a press, so a dialog or activity started by the button is in
        // place before the caller checks.
        if (press) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return d;
    }

    private Intent started(Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so each call to started consumes
        // one start, and two checks need two starts.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Scrolls the list to its end; returns the footer text once the next page is in. */
    private static String scrollToEnd(View page) {
        RecyclerView rv = page.findViewById(R.id.rvData);
        // The first scroll reaches the current end, which loads the next page; the second reaches
        // the new end, where the footer row holds the status text.
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        settle();
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        settle();
        return ((TextView) rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1)
                .itemView.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void headerDrivesBothListsAndKeepsYearAndMonth() {
        open();
        View motion = page(MotionFragment.class);
        for (String t : new String[]{"2025", "2024", "3月", "2月", "1月"}) assertNotNull(t, withText(header, t));
        assertNotNull(withText(motion, "长训练 2025年3月 第8课"));

        tap(header, "2月");
        assertNotNull(withText(motion, "长训练 2025年2月 第8课"));
        assertNull(withText(motion, "长训练 2025年3月 第8课"));

        // The dynamic menu has no 2025 2月: the closest earlier month, 1月, is shown (post 33 is 04:51).
        tap(header, "动态");
        ViewPager2 pager = sound.getView().findViewById(R.id.viewPager);
        // "动态" switches the pager to page 1; "长训练" below brings it back to page 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("1月", header.getSelectedMonth());
        assertNotNull(withText(page(DynamicFragment.class), "04:51"));

        tap(header, "长训练");
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(withText(motion, "长训练 2025年1月 第8课"));

        tap(header, "2024");
        // Picking 2024 moves the course list to 12月 of that year.
        assertNotNull(withText(motion, "长训练 2024年12月 第8课"));
        tap(header, "动态");
        // The year and month chosen on one page stay in place when the user switches to the other
        // page.
        assertEquals(Integer.valueOf(2024), header.getSelectedYear());
        assertEquals("12月", header.getSelectedMonth());
        assertNotNull(withText(page(DynamicFragment.class), "03:34"));
    }

    @Test
    public void coursesPageAndTapOpensDetailWhoseBoughtResultMarksIt() {
        TestSupport.login(RuntimeEnvironment.getApplication(), "test", "123456");
        open();
        View motion = page(MotionFragment.class);
        tap(motion, "长训练 2025年3月 第8课");
        Intent i = started(MotiondetailActivity.class);
        // id travels as an int, while money, video_duration and is_buy travel as strings.
        assertEquals(40, i.getIntExtra("id", 0));
        assertEquals("150", i.getStringExtra("money"));
        assertEquals("10:15", i.getStringExtra("video_duration"));
        assertEquals("0", i.getStringExtra("is_buy"));
        assertEquals("教练H", i.getStringExtra("uname"));

        // MotiondetailActivity's result after motion/buyclass.
        shadowOf(activity).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("id", 40).putExtra("is_buy", 1));
        tap(motion, "长训练 2025年3月 第8课");
        assertEquals("1", started(MotiondetailActivity.class).getStringExtra("is_buy"));

        assertEquals("没有更多数据了", scrollToEnd(motion));
        // The item count is checked after the last page has loaded and the footer shows that no
        // more data exists.
        assertEquals(9, ((RecyclerView) motion.findViewById(R.id.rvData)).getAdapter().getItemCount());
    }

    @Test
    public void postTapGoesThroughLoginBuyDialogAndOpensPost() {
        open();
        tap(header, "动态");
        assertNotNull(withText(page(DynamicFragment.class), "06:08"));
        tapPost(0, 0);
        // Logged out, a post tap shows only the login prompt; dismissing it without the positive
        // button starts nothing.
        dialog("请先登录后再操作", false).dismiss();
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestSupport.login(activity, "test", "123456");
        tapPost(0, 0);
        // A price of 150 against a balance of 100 leads to a second dialog that offers recharge,
        // and its positive button opens the recharge screen.
        dialog("查看此动态需要150力量", true);
        dialog("当前余额：100，是否前往充值？", true);
        started(MyRechargeActivity.class);

        // Post 41 (image, 60): bought through the viewer, whose result marks it; a second tap opens it.
        tapPost(1, 1);
        dialog("查看此动态需要60力量", true);
        Intent buy = started(ImagePagerActivity.class);
        assertTrue(buy.getBooleanExtra("needBuy", false));
        assertEquals(41, buy.getIntExtra("dynamic_id", 0));
        shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("dynamic_id", 41).putExtra("is_buy", 1));
        // The latest dialog is kept so the next check can prove that the second tap opens no new
        // one.
        AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        tapPost(1, 1);
        assertEquals(last, ShadowDialog.getLatestDialog());
        // After the bought result, the same post opens straight in the viewer with needBuy false.
        assertFalse(started(ImagePagerActivity.class).getBooleanExtra("needBuy", true));

        // Page 2 holds the first day of the month: post 36, a bought video.
        assertEquals("没有更多数据了", scrollToEnd(page(DynamicFragment.class)));
        // Group 4 exists only after page 2 has loaded through scrollToEnd above.
        tapPost(4, 0);
        Intent video = started(PlayVideoActivity.class);
        assertEquals(36, video.getIntExtra("id", 0));
        assertFalse(video.getBooleanExtra("needBuy", true));
    }

    @Test
    public void aReusedDateRowShowsAllPostsOfItsNewDay() {
        // IndexActivity only serves as a host for a bare RecyclerView.
        Activity a = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // two holds posts 1 and 2; five is built as 3,4 (chars replaced), then 5,6 (strings
        // replaced), then 7, giving five posts for the second day.
        String two = "{id:1,type:'image'},{id:2,type:'image'}", five = two.replace('1', '3').replace('2', '4') + "," + two.replace("1", "5").replace("2", "6") + ",{id:7,type:'image'}";
        // Gson reads this relaxed syntax (unquoted names and single quotes) through fromJson on a
        // String.
        List<DynamicItemDateArrResponse> days = new Gson().fromJson("[{time:1736000000,dataArr:[" + two + "]},{time:1736100000,dataArr:[" + five + "]}]",
                new TypeToken<List<DynamicItemDateArrResponse>>() { }.getType());
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        // The click listener does nothing, because only binding is checked here.
        rv.setAdapter(new SoundDynamicAdapter(days, (day, i) -> { }));
        a.setContentView(rv);
        settle();
        // Scrolling binds a row that left the screen to another day: here 2 posts (one grid row), then 5 (two).
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        RecyclerView grid = row.itemView.findViewById(R.id.recycler_item);
        for (int day : new int[]{1, 0, 1}) {
            // The same holder is bound to day 1, then 0, then 1; its inner grid must follow with
            // 5, 2 and 5 children, with no posts left over from the previous day.
            rv.getAdapter().bindViewHolder(row, day);
            settle();
            assertEquals(day == 1 ? 5 : 2, grid.getChildCount());
        }
    }

    /** Pulls the page's list down, as a user does to refresh it. */
    private static void pull(View page) throws Exception {
        // Calling setRefreshing on SwipeRefreshLayout does not call its listener, so the private
        // mListener is read and called as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void failedMenuLoadsHandTheirQueuedWorkToTheMainThread() throws Exception {
        open();
        // The private method is called directly so each failing load can be started with a queued
        // Runnable.
        Method ensure = SoundFragment.class.getDeclaredMethod("ensureMenuLoadedForPage", int.class, Runnable.class);
        ensure.setAccessible(true);
        List<Boolean> onMain = new ArrayList<>();
        // An error status with the server's JSON, then a refused connection.
        for (String base : new String[]{TestSupport.baseUrl() + "gone/", "http://127.0.0.1:1/api/"}) {
            System.setProperty("a19m.baseUrl", base);
            // The Runnable records whether it ran on the main looper's thread.
            ensure.invoke(sound, 1, (Runnable) () -> onMain.add(Looper.myLooper() == Looper.getMainLooper()));
            settle();
        }
        // Exactly two true entries show that each failed load ran its queued work once, and each
        // time on the main thread.
        assertEquals(List.of(true, true), onMain);
    }

    @Test
    public void postListOutlivesAnErrorPageAndLeavingWhileItLoads() throws Exception {
        List<Throwable> crashes = TestSupport.crashes();
        open();
        tap(header, "动态");
        String stub = TestSupport.baseUrl();
        // A 502 answer with an HTML body stands in for a gateway error page that is not JSON.
        System.setProperty("a19m.baseUrl", TestSupport.serve(502, call -> "<html>Bad Gateway</html>"));
        pull(page(DynamicFragment.class));
        // The 500 ms cover the half second the refresh waits before its request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        // Restores the normal base URL, so the paging after the error goes to the usual server.
        System.setProperty("a19m.baseUrl", stub);
        assertEquals("没有更多数据了", scrollToEnd(page(DynamicFragment.class)));

        pull(page(DynamicFragment.class));
        // The activity is destroyed before the delayed refresh has run.
        controller.destroy(); // within the half second the refresh waits
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        open();
        tap(header, "动态");
        CountDownLatch answer = new CountDownLatch(1);
        // This server holds its answer until the latch opens, so the answer arrives after the
        // destroy below.
        System.setProperty("a19m.baseUrl", TestSupport.serve(200, call -> {
            answer.await();
            return "{\"code\":1,\"data\":{\"total_page\":1,\"content\":[]}}";
        }));
        pull(page(DynamicFragment.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.destroy();
        answer.countDown();
        settle();
        // No throwable may have reached the crash list across the error page, the early destroy
        // and the late answer.
        assertEquals(List.of(), crashes);
    }
}
