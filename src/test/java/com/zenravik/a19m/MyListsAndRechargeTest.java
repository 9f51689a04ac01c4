/*
 * Robolectric tests for the bought and favourite post lists and the recharge screen, each run with
 * user test logged in. Expected ids are fetched straight from the server with the login's id and
 * token, then compared with the ids the adapters report. Some tests hold or fail a page by
 * pointing a19m.baseUrl at a server from TestSupport.serve and back again, and one calls the
 * SwipeRefreshLayout listener through reflection to refresh.
 */
package com.zenravik.a19m;

import static com.zenravik.a19m.TestSupport.post;
import static com.zenravik.a19m.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** 我的已购, 我的收藏 and 充值, started by the plain intents MyFragment uses, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class MyListsAndRechargeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The login reply; its id and token go into every direct request.
     */
    private JsonObject user;

    @Before
    public void setUp() {
        TestSupport.start();
        user = TestSupport.login(ctx, "test", "123456");
    }

    /**
     * setup shows the screen, and settle lets its first page arrive before the caller reads the
     * list.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen, new Intent(ctx, screen)).setup();
        settle();
        return c;
    }

    /**
     * One page of a list endpoint as the server gives it to this user, e.g. page 2 of the bought
     * list.
     */
    private List<JsonObject> page(String path, int page) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : post(path, "page", "" + page, "user_id", user.get("id").getAsString(),
                "token", user.get("token").getAsString()).getAsJsonObject("data").getAsJsonArray("content")) {
            items.add(e.getAsJsonObject());
        }
        return items;
    }

    private static List<Integer> ids(List<JsonObject> items) {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject o : items) ids.add(o.get("id").getAsInt());
        return ids;
    }

    /** The grid's post ids (the adapters' stable ids), footer left out. */
    private static List<Integer> shown(RecyclerView rv) {
        List<Integer> ids = new ArrayList<>();
        // Stops one short of the item count to leave out the footer: with 7 items it reads
        // positions 0 to 5.
        for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++) ids.add((int) rv.getAdapter().getItemId(i));
        return ids;
    }

    private void pagesAndOpensPosts(Class<? extends Activity> screen, String path, int listId) {
        Activity a = open(screen).get();
        RecyclerView rv = a.findViewById(listId);
        List<JsonObject> p1 = page(path, 1), all = new ArrayList<>(p1);
        all.addAll(page(path, 2));
        // Before any scroll, only page 1 is shown.
        assertEquals(ids(p1), shown(rv));

        // Scrolling 300 px loads page 2; the footer then reads 没有更多数据了.
        rv.smoothScrollBy(0, 300);
        settle();
        assertEquals(ids(all), shown(rv));
        int footer = rv.getAdapter().getItemCount() - 1;
        assertEquals("没有更多数据了", ((TextView) rv.findViewHolderForAdapterPosition(footer).itemView
                .findViewById(R.id.tv_status)).getText().toString());

        // Opens the first image post and the first video post of page 1; each kind has its own
        // viewer and its own id extra.
        for (String type : new String[]{"image", "video"}) {
            int pos = 0;
            while (!type.equals(p1.get(pos).get("type").getAsString())) pos++;
            rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            boolean image = type.equals("image");
            assertEquals((image ? ImagePagerActivity.class : PlayVideoActivity.class).getName(), next.getComponent().getClassName());
            // The extra is read with a default of true, so false means the screen passed false
            // itself.
            assertFalse(next.getBooleanExtra("needBuy", true));
            assertEquals(p1.get(pos).get("id").getAsInt(), next.getIntExtra(image ? "dynamic_id" : "id", 0));
        }
    }

    @Test
    public void boughtAndFavouriteListsPageAndOpenTheViewerWithoutBuying() {
        pagesAndOpensPosts(MyDynamicActivity.class, "dynamic/getdynamicbuylist", R.id.myDynamicRecyclerView);
        pagesAndOpensPosts(StowDynamicListActivity.class, "dynamic/getdynamicstowlist", R.id.myStowDynamicRecyclerView);
    }

    @Test
    public void boughtListDropsAPageSentBeforeARefreshAndRetriesAFailedPage() throws Exception {
        String path = "dynamic/getdynamicbuylist", id = user.get("id").getAsString(), token = user.get("token").getAsString();
        Activity a = open(MyDynamicActivity.class).get();
        RecyclerView rv = a.findViewById(R.id.myDynamicRecyclerView);

        // Page 2 is on its way when the list is pulled to refresh, after a new purchase.
        CountDownLatch answer = new CountDownLatch(1);
        // The real page 2, fetched before the purchase, is what the held server returns late.
        String page2 = post(path, "page", "2", "user_id", id, "token", token).toString();
        // Every request to this server blocks until answer is released.
        System.setProperty("a19m.baseUrl", TestSupport.serve(200, call -> {
            answer.await();
            return page2;
        }));
        rv.smoothScrollBy(0, 300);
        // A second of looper time lets the scroll send its page 2 request to the held server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back to the normal server for the purchase and the refresh; only the request already
        // sent stays held.
        System.setProperty("a19m.baseUrl", TestSupport.baseUrl());
        // Buying post 2 changes page 1, and the refreshed list is expected to match the new page
        // 1.
        post("dynamic/moneydynamicbuy", "user_id", id, "id", "2", "token", token);
        List<Integer> refreshed = ids(page(path, 1));
        // Reads the private mListener field and calls onRefresh on it directly, which a pull would
        // trigger.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(a.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // Waits up to 500 rounds of 20 ms looper time for the refreshed page 1 to be shown.
        for (int i = 0; i < 500 && !refreshed.equals(shown(rv)); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The old page 2 is released only now; the list must still show just the refreshed page 1.
        answer.countDown();
        settle();
        assertEquals(refreshed, shown(rv));

        // Page 2 fails at a gateway; the next scroll asks for it again.
        System.setProperty("a19m.baseUrl", TestSupport.serve(502, call -> "<html><body>502 Bad Gateway</body></html>"));
        rv.smoothScrollBy(0, 300);
        settle();
        // The failed page adds nothing to the list.
        assertEquals(refreshed, shown(rv));
        System.setProperty("a19m.baseUrl", TestSupport.baseUrl());
        // Scrolling back up with the normal server asks for page 2 again, and this time it is
        // appended.
        rv.smoothScrollBy(0, -300);
        settle();
        refreshed.addAll(ids(page(path, 2)));
        assertEquals(refreshed, shown(rv));
    }

    @Test
    public void favouritesFollowAddAndCancelAfterComingBack() {
        ActivityController<StowDynamicListActivity> list = open(StowDynamicListActivity.class);
        RecyclerView rv = list.get().findViewById(R.id.myStowDynamicRecyclerView);
        // Ids before any change; 36 must not be among them yet.
        List<Integer> before = shown(rv);
        assertFalse(before.contains(36));

        // 36 (a bought video) is favourited through the stand-in; an image post is un-favourited in its viewer.
        post("dynamic/dynamicaddstow", "user_id", user.get("id").getAsString(), "id", "36", "token", user.get("token").getAsString());
        // Post 26 is an image post in this list; tapping it opens the viewer.
        int imagePos = before.indexOf(26);
        rv.findViewHolderForAdapterPosition(imagePos).itemView.performClick();
        // The list is paused and stopped as it would be behind the viewer, so the restart below is
        // a return to it.
        list.pause().stop();
        ActivityController<ImagePagerActivity> viewer =
                Robolectric.buildActivity(ImagePagerActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        settle();
        viewer.get().findViewById(R.id.btn_favorite).performClick();
        settle();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        viewer.pause().stop().destroy();

        // After coming back the list reloads: 36 now comes first and 26 is gone.
        list.restart().resume();
        settle();
        List<Integer> after = shown(rv);
        assertEquals(36, (int) after.get(0));
        assertFalse(after.contains(26));
    }

    @Test
    public void rechargeListsOptionsMovesTheCheckAndPayStaysUnpaid() {
        // The balance before paying, to show that an unfinished payment changes nothing.
        int balance = TestSupport.balance(ctx);
        Activity a = open(MyRechargeActivity.class).get();
        RecyclerView rv = a.findViewById(R.id.myRechargeRecyclerView);
        // Four recharge options; the first, 60力量 at a price of 6, is checked from the start.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("60力量", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("6", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_price)).getText().toString());
        assertTrue(checked(rv, 0));
        assertFalse(checked(rv, 2));

        // Tapping row 2 moves the single check there and clears row 0.
        rv.getChildAt(2).performClick();
        settle();
        assertFalse(checked(rv, 0));
        assertTrue(checked(rv, 2));

        // Paying reports 支付未完成 and leaves the balance unchanged.
        a.findViewById(R.id.btn_pay).performClick();
        settle();
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertEquals(balance, TestSupport.balance(ctx));
    }

    /**
     * Reads the radio button of a laid-out row, so pos must be on screen.
     */
    private static boolean checked(RecyclerView rv, int pos) {
        return ((RadioButton) rv.getChildAt(pos).findViewById(R.id.rb_option)).isChecked();
    }
}
