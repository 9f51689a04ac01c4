/*
 * Robolectric tests for MotiondetailActivity and MotionPlayActivity. Each detail screen is started
 * with the extras built by intent, then checked for its lists, its purchase result and the
 * activities it starts; the player is checked for its media URL, readiness and orientation toggle.
 * setUp keeps a handle on the UserPrefs preferences, which the tests read for the token and to see
 * the session cleared. Replies are waited for with TestSupport.settle or loops that idle the main
 * looper in 20 ms steps.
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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The motion detail (chapters, related courses, login, buy, play, download) and the motion player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class MotionDetailTest {
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.start();
        ctx = RuntimeEnvironment.getApplication();
        // UserPrefs holds the session that TestSupport.login stores.
        prefs = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    /** Opens the detail with the extras MotionFragment sends for a course of the list. */
    private MotiondetailActivity open(int id, int money, int isBuy) {
        MotiondetailActivity a = Robolectric.buildActivity(MotiondetailActivity.class, intent(id, money, isBuy)).setup().get();
        TestSupport.settle();
        return a;
    }

    /**
     * money and is_buy go in as strings, so String.valueOf is needed; the cover comes from the
     * server's media folder, reached by replacing api/ in the base URL.
     */
    private Intent intent(int id, int money, int isBuy) {
        return new Intent(ctx, MotiondetailActivity.class).putExtra("id", id).putExtra("content", "课程" + id)
                .putExtra("money", String.valueOf(money)).putExtra("buy_num", "5").putExtra("video_duration", "05:00")
                .putExtra("cover", TestSupport.baseUrl().replace("api/", "media/cover_red.png"))
                .putExtra("is_buy", String.valueOf(isBuy));
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void showsChaptersAndRelatedCoursesOpensOneAndAsksLoginToPlay() {
        // Course 1, price 10, not bought, and no one logged in.
        MotiondetailActivity a = open(1, 10, 0);
        assertEquals("课程1", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("10", ((TextView) a.findViewById(R.id.money)).getText().toString());
        RecyclerView teach = a.findViewById(R.id.teachRecyclerView), rand = a.findViewById(R.id.xgRecyclerView);
        // For course 1 the server gives 3 chapters and 4 related courses.
        assertEquals(3, teach.getAdapter().getItemCount());
        assertEquals("第1节 教练A", ((TextView) teach.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(4, rand.getAdapter().getItemCount());
        assertEquals("05:45", ((TextView) rand.getChildAt(0).findViewById(R.id.coverTime)).getText().toString());

        // The click goes to the row's inner randConstraintLayout, which opens the related course.
        rand.getChildAt(0).findViewById(R.id.randConstraintLayout).performClick();
        Intent other = next(a);
        assertEquals(MotiondetailActivity.class.getName(), other.getComponent().getClassName());
        // Related course 2 opens its own detail screen, with price and buy state passed as
        // strings.
        assertEquals(2, other.getIntExtra("id", 0));
        assertEquals("30", other.getStringExtra("money"));
        assertEquals("0", other.getStringExtra("is_buy"));

        // Without a login, btn_save starts LoginActivity.
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void answersChangeTheListsOnlyOnTheMainThread() {
        // Not yet visible, so that nothing runs the main looper while the answers come in.
        ActivityController<MotiondetailActivity> c = Robolectric.buildActivity(MotiondetailActivity.class, intent(1, 10, 0)).create().start().resume();
        RecyclerView teach = c.get().findViewById(R.id.teachRecyclerView), rand = c.get().findViewById(R.id.xgRecyclerView);
        // The replies are in, yet both adapters must still be empty, since the updates wait on the
        // main looper, which nothing has run.
        TestSupport.awaitCalls();
        assertEquals(0, teach.getAdapter().getItemCount());
        assertEquals(0, rand.getAdapter().getItemCount());
        // Showing the screen lets settle run the looper, and the queued updates fill both lists.
        c.visible();
        TestSupport.settle();
        assertEquals(3, teach.getAdapter().getItemCount());
        assertEquals(4, rand.getAdapter().getItemCount());
    }

    @Test
    public void buyingDebitsThenPlaysAndDownloads() {
        TestSupport.login(ctx, "test", "123456");
        // Course 2 costs 30.
        MotiondetailActivity a = open(2, 30, 0);
        a.findViewById(R.id.btn_save).performClick();
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // The test user's 100 less the price of 30 leaves 70.
        assertEquals(70, TestSupport.balance(ctx));
        // The detail hands the purchase back to its caller: RESULT_OK, is_buy 1 and the course id.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("is_buy", 0));
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("id", 0));
        Intent play = next(a);
        assertEquals(MotionPlayActivity.class.getName(), play.getComponent().getClassName());
        String video = play.getStringExtra("video_url");
        // The play URL asks for sd with the stored token; the download URL asks for hd.
        assertTrue(video, video.contains("quality=sd&token=" + prefs.getString("token", "")));
        assertTrue(play.getStringExtra("download_url").contains("quality=hd&token="));

        // The course is now bought: 下载 goes straight to the download dialog, which saves the file.
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestSupport.settle();
        Dialog download = ShadowDialog.getLatestDialog();
        // The download dialog is a new dialog, not the purchase dialog reopened, and it is
        // showing.
        assertTrue(download != buy && download.isShowing());
        TextView progress = download.findViewById(R.id.tvProgress);
        // Up to 500 rounds of 20 ms looper time for the progress text to report the download done.
        for (int i = 0; i < 500 && !progress.getText().toString().startsWith("下载完成"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
        assertTrue(progress.getText().toString(), progress.getText().toString().startsWith("下载完成"));
    }

    @Test
    public void playerPreparesVideoUrlAndTogglesFullscreen() {
        String url = TestSupport.baseUrl().replace("api/", "media/tiny.mp4?quality=sd&token=t");
        Intent i = new Intent(ctx, MotionPlayActivity.class).putExtra("video_url", url).putExtra("download_url", url);
        // Nothing is settled before the check: the player's media item already holds the video_url
        // extra.
        MotionPlayActivity p = Robolectric.buildActivity(MotionPlayActivity.class, i).setup().get();
        Player player = ((PlayerView) p.findViewById(R.id.playerView)).getPlayer();
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        for (int n = 0; n < 500 && player.getPlaybackState() != Player.STATE_READY; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals("0:01", ((TextView) p.findViewById(R.id.tvTotalTime)).getText().toString());

        // Each tap flips the requested orientation: landscape first, then back to portrait.
        p.findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        p.findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
    }

    @Test
    public void rejectedTokenClearsSessionAndOpensLogin() {
        TestSupport.login(ctx, "test", "123456");
        // Replaces the stored token with one the server refuses; the rest of the session stays as
        // login left it.
        prefs.edit().putString("token", "expired").commit();
        MotiondetailActivity a = open(2, 30, 0);
        a.findViewById(R.id.btn_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // The refusal removes every UserPrefs entry, not only the token.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    /**
     * The same short real-time pause as the other loops; an interrupt keeps its flag.
     */
    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
