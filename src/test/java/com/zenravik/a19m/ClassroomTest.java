/*
 * Robolectric tests for the classroom flow: the paged class list in MainActivity,
 * ClassDetailsActivity with its login gate and purchase dialogs, and ClassroomPlayActivity with
 * playback, seeking and VideoDownloadDialog. Screens are driven through Robolectric controllers
 * and checked against replies fetched straight from the server with TestSupport.post. Tests that
 * need held, failing or cut-off replies set the system property a19m.baseUrl to a server built by
 * TestSupport.serve and, where needed, set it back with TestSupport.baseUrl. Background work is
 * waited for with TestSupport.settle or the local await loop.
 */
package com.zenravik.a19m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.zenravik.a19m.Utils.VideoDownloadDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The classroom list, the class details with buying, the classroom player with its download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class ClassroomTest {
    /**
     * The application context, set again in setUp for each test; every intent here is built on it.
     */
    private Context ctx;

    @Before
    public void setUp() {
        TestSupport.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the next intent the activity asked to start, or null if it started none; each call
     * consumes one.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Idles the main looper while another thread (ExoPlayer, the download) works, at most 10 s. */
    private static void await(BooleanSupplier done) {
        // Each of up to 500 rounds runs 20 ms of looper time plus a 5 ms real sleep, so the other
        // thread gets real time to run. The loop ends as soon as done is true, and callers assert
        // afterward, so a timeout shows up as the caller's failed assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; later sleeps then throw at once, and the loop
                // still ends within its 500 rounds.
                Thread.currentThread().interrupt();
            }
        }
    }

    private ClassDetailsActivity details(int id) {
        // setup creates, starts, resumes and shows the activity; the id extra picks the class
        // whose details are loaded.
        ClassDetailsActivity a = Robolectric.buildActivity(ClassDetailsActivity.class, new Intent(ctx, ClassDetailsActivity.class).putExtra("id", id)).setup().get();
        TestSupport.settle();
        return a;
    }

    /**
     * getChildAt counts only laid-out rows, so index must be a row that is on screen.
     */
    private static void clickResource(ClassDetailsActivity a, int index) {
        ((RecyclerView) a.findViewById(R.id.imagesRecyclerView)).getChildAt(index).performClick();
    }

    /**
     * Idling after the click runs the button's handler, and any dialog it opens, before the caller
     * looks.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsPage1LoadsPage2OnScrollAndTapOpensDetails() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        RecyclerView rv = main.findViewById(R.id.rvData);
        // Page 1 is fetched straight from the server, so the expectations follow its data.
        JsonArray page1 = TestSupport.post("classroom/getclassrooms", "page", "1").getAsJsonObject("data").getAsJsonArray("content");
        assertEquals(page1.size(), rv.getAdapter().getItemCount());
        assertEquals(page1.get(0).getAsJsonObject().get("title").getAsString(),
                ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        // Scrolling to the last row of page 1 makes the list load more; afterwards it holds 12
        // classrooms.
        rv.smoothScrollToPosition(page1.size() - 1);
        TestSupport.settle();
        assertEquals(12, rv.getAdapter().getItemCount());

        // Back to the top, so that child 0 is row 0 again.
        rv.scrollToPosition(0);
        TestSupport.settle();
        rv.getChildAt(0).performClick();
        Intent open = next(main);
        assertEquals(ClassDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(page1.get(0).getAsJsonObject().get("id").getAsInt(), open.getIntExtra("id", 0));
    }

    @Test
    public void detailsWhileLoggedOutGoToLogin() {
        ClassDetailsActivity a = details(11);
        // With no login, the details screen starts LoginActivity and finishes itself.
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void buyingDebitsBalanceUnlocksAndOpensPlayer() {
        // Logs in user test, whose balance is checked after the purchase.
        TestSupport.login(ctx, "test", "123456");
        ClassDetailsActivity a = details(11);
        assertEquals("小课堂 第11期", ((TextView) a.findViewById(R.id.tv_class_name)).getText().toString());
        assertEquals(3, ((TabLayout) a.findViewById(R.id.sliderIndicator)).getTabCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.dataContainer).getVisibility());

        // A tap on a locked resource opens a purchase dialog rather than the player, so no
        // activity starts.
        clickResource(a, 0);
        assertEquals(null, next(a));
        // An empty reply to the purchase is a network error; the next try goes through.
        System.setProperty("a19m.baseUrl", TestSupport.serve(200, call -> ""));
        clickPositive();
        TestSupport.settle();
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        // Back to the normal server, so the second purchase goes through.
        System.setProperty("a19m.baseUrl", TestSupport.baseUrl());
        clickResource(a, 0);
        clickPositive();
        TestSupport.settle();
        assertEquals("购买成功，课程已解锁", ShadowToast.getTextOfLatestToast());
        // The balance drops from 100 to 30, one price of 70; the failed try took nothing.
        assertEquals(100 - 70, TestSupport.balance(ctx));

        // Now that the class is bought, the same tap opens the player with the resource's id, 111.
        clickResource(a, 0);
        Intent play = next(a);
        assertEquals(ClassroomPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(111, play.getIntExtra("resource_id", 0));
    }

    @Test
    public void tooLittleBalanceOffersRecharge() {
        // User lite can't afford class 10: the first OK tries to buy, and the reply opens a second
        // dialog offering recharge.
        TestSupport.login(ctx, "lite", "123456");
        ClassDetailsActivity a = details(10);
        clickResource(a, 0);
        clickPositive();
        AlertDialog shortDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("去充值", shortDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        clickPositive();
        assertEquals(MyRechargeActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals(5, TestSupport.balance(ctx));
    }

    @Test
    public void playerPreparesSdStreamAndDownloadsHdIntoDownloads() {
        TestSupport.login(ctx, "test", "123456");
        Intent i = new Intent(ctx, ClassroomPlayActivity.class).putExtra("class_id", 1).putExtra("resource_id", 11);
        ClassroomPlayActivity a = Robolectric.buildActivity(ClassroomPlayActivity.class, i).setup().get();
        TestSupport.settle();
        Player player = ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
        // The prepared media item is the sd stream of tiny.mp4, with the token in its query.
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().contains("tiny.mp4?quality=sd&token="));
        await(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        // tiny.mp4 lasts about a second, so once the player is ready the total time reads 0:01.
        assertEquals("0:01", ((TextView) a.findViewById(R.id.tvTotalTime)).getText().toString());

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        a.findViewById(R.id.btn_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView progress = dialog.findViewById(R.id.tvProgress), open = dialog.findViewById(R.id.btnOpen);
        // Returns once the 查看 button is shown, which the dialog does when the download ends.
        await(() -> open.getVisibility() == View.VISIBLE);
        assertTrue(progress.getText().toString(), progress.getText().toString().startsWith("下载完成: video_"));
        assertEquals("查看", open.getText().toString());
        File[] saved = downloads.listFiles();
        // One file was written, the same size as tiny.mp4 in the server's media folder.
        assertEquals(1, saved.length);
        assertEquals(new File("stubs/server/resources/stubserver/media/tiny.mp4").length(), saved[0].length());

        // Replacing api/ in the base URL reaches the media folder, here a file the server does not
        // have.
        new VideoDownloadDialog(a, TestSupport.baseUrl().replace("api/", "media/missing.mp4")).show();
        TextView failed = ShadowDialog.getLatestDialog().findViewById(R.id.tvProgress);
        await(() -> failed.getText().toString().startsWith("下载失败"));
        // For a missing file, both the prefix and the reported message read 下载失败.
        assertEquals("下载失败: 下载失败", failed.getText().toString());
    }

    @Test
    public void playerThumbFollowsTheDragComesBackAfterPauseAndNoPlayerForALeftScreen() {
        // The login reply is kept for its id and token, used in the direct request below.
        JsonObject user = TestSupport.login(ctx, "test", "123456");
        Intent i = new Intent(ctx, ClassroomPlayActivity.class).putExtra("class_id", 1).putExtra("resource_id", 11);
        ActivityController<ClassroomPlayActivity> c = Robolectric.buildActivity(ClassroomPlayActivity.class, i).setup();
        TestSupport.settle();
        Player player = ((PlayerView) c.get().findViewById(R.id.playerView)).getPlayer();
        await(() -> player.getPlaybackState() == Player.STATE_READY);
        SeekBar bar = c.get().findViewById(R.id.seekBar);
        // dragHalfway needs a player already in STATE_READY, which the await above ensures.
        TestSupport.dragHalfway(bar, player);

        // Back from the background the bar follows the player again.
        c.pause().resume();
        // The bar is reset by hand, then one second of looper time must set it again from the
        // player. The bar runs 0 to 100: position times 100 over duration, e.g. 500 ms of 1000 ms
        // gives 50.
        bar.setProgress(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(player.getCurrentPosition() * 100 / player.getDuration(), bar.getProgress());
        c.pause().stop().destroy();

        // A screen left before its stream addresses arrive builds no player.
        CountDownLatch answer = new CountDownLatch(1);
        // The real reply for resource 11 is fetched first, so the held server can return it
        // unchanged later.
        String resources = TestSupport.post("classroom/getresources", "id", "11", "user_id", user.get("id").getAsString(),
                "token", user.get("token").getAsString()).toString();
        // Every request to this server blocks on the latch, so the screen is torn down while its
        // request is still open.
        System.setProperty("a19m.baseUrl", TestSupport.serve(200, call -> {
            answer.await();
            return resources;
        }));
        // Built and destroyed at once; the reply only comes after countDown, so it reaches a
        // destroyed screen.
        ActivityController<ClassroomPlayActivity> left = Robolectric.buildActivity(ClassroomPlayActivity.class, i).setup();
        left.pause().stop().destroy();
        answer.countDown();
        TestSupport.settle();
        assertEquals(null, ((PlayerView) left.get().findViewById(R.id.playerView)).getPlayer());
    }

    /** Ten classrooms a page over three pages, titled by page ("2-0"); page gated waits for gate. */
    private static String threePages(int gated, CountDownLatch gate) {
        return TestSupport.serve(200, call -> {
            // Pulls the page number out of the request text, e.g. page=2 gives 2; (?s) lets .*
            // cross line breaks.
            int page = Integer.parseInt(call.replaceAll("(?s).*page=(\\d+).*", "$1"));
            // Only the handler thread for the gated page waits; every other page answers at once.
            if (page == gated) gate.await();
            StringBuilder rows = new StringBuilder();
            // Ids are page*10+i, so page 2 holds ids 20 to 29, titled 2-0 to 2-9.
            for (int i = 0; i < 10; i++) rows.append(i == 0 ? "" : ",").append("{\"id\":").append(page * 10 + i).append(",\"title\":\"" + page + "-" + i + "\"}");
            return "{\"code\":1,\"msg\":\"ok\",\"data\":{\"totalPage\":3,\"content\":[" + rows + "]}}";
        });
    }

    @Test
    public void lateSecondPageDoesNotMakeTheListAskForTheThirdAgain() {
        CountDownLatch page2 = new CountDownLatch(1);
        System.setProperty("a19m.baseUrl", threePages(2, page2));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        RecyclerView rv = main.findViewById(R.id.rvData);
        rv.smoothScrollToPosition(9); // asks for page 2, which waits
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rv.smoothScrollBy(0, -1); // idle again at the end: asks for page 3
        // Page 3 answers while page 2 is held, so the list reaches 20 items before page 2 arrives.
        await(() -> rv.getAdapter().getItemCount() == 20);
        page2.countDown();
        // Releasing page 2 brings the list to three pages of ten.
        await(() -> rv.getAdapter().getItemCount() == 30);
        // Scrolling to the very end again must load nothing more; the count stays at 30.
        rv.smoothScrollToPosition(29);
        TestSupport.settle();
        assertEquals(30, rv.getAdapter().getItemCount());
    }

    @Test
    public void classListOutlivesAnErrorPageAndAnAnswerAfterLeaving() {
        List<Throwable> crashes = TestSupport.crashes();
        // Every request gets a 502 with an HTML body in place of the JSON the list reads.
        System.setProperty("a19m.baseUrl", TestSupport.serve(502, call -> "<html>Bad Gateway</html>"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        // The list stays empty rather than crashing on the error page.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rvData)).getAdapter().getItemCount());

        CountDownLatch page1 = new CountDownLatch(1);
        System.setProperty("a19m.baseUrl", threePages(1, page1));
        // The screen is set up and destroyed before page 1 is released, so the reply arrives after
        // it is gone.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        page1.countDown();
        TestSupport.settle();
        // Any exception recorded by TestSupport.crashes during the test fails this check.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void videoDownloadCutOffPartwayLeavesNoFile() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", ex -> {
            // Promises 65536 bytes, sends 16384, then throws, so the client sees the stream end
            // early.
            ex.sendResponseHeaders(200, 65536);
            ex.getResponseBody().write(new byte[16384]);
            ex.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        cut.start();
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The folder must exist, or listFiles below would return null instead of an empty
            // array.
            downloads.mkdirs();
            Activity a = Robolectric.buildActivity(IndexActivity.class).setup().get();
            new VideoDownloadDialog(a, "http://127.0.0.1:" + cut.getAddress().getPort() + "/v.mp4").show();
            TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.tvProgress);
            await(() -> progress.getText().toString().startsWith("下载失败"));
            assertEquals("下载失败: unexpected end of stream", progress.getText().toString());
            // The cut-off download leaves no partial file in Downloads.
            assertEquals(0, downloads.listFiles().length);
        } finally {
            // Runs even when an assertion fails; stops the server with no delay.
            cut.stop(0);
        }
    }
}
