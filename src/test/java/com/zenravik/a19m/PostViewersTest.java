/*
 * Drives the image viewer and the video player activities in Robolectric against the server at
 * TestSupport's base URL. Tests log in and pick an unbought post from the first page of the post
 * list. The helpers share the UserPrefs preferences loaded in setUp: session puts user_id and
 * token in front of each direct post call, and the intent builders pass the same id and token as
 * extras. Downloads finish on other threads, so tests poll with waitFor, which keeps idling the
 * main looper so posted UI updates land. saved counts the files in Pictures/19m to see what a
 * download wrote or deleted.
 */
package com.zenravik.a19m;

import static com.zenravik.a19m.TestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.zenravik.a19m.Utils.ImageDownloadDialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;


/** Image and video posts (ImagePagerActivity, PlayVideoActivity), opened with DynamicFragment's extras. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class PostViewersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Read only at the moment of use, so the id and token match whichever login ran last; with no
     * login they fall back to 0 and an empty token.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.start();
        prefs = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    private String[] session(String... more) {
        // Returns a flat key/value array in which odd positions are values, e.g. session("page",
        // "1") gives {user_id, "7", token, "abc", page, "1"} for id 7; the id is turned into a
        // string by concatenation.
        List<String> kv = new ArrayList<>(List.of("user_id", "" + prefs.getInt("id", 0), "token", prefs.getString("token", "")));
        kv.addAll(List.of(more));
        return kv.toArray(new String[0]);
    }

    /** The first unbought post of that type costing at most max on the list's first page. */
    private JsonObject unbought(String type, int max) {
        // content holds one group per date, each with its posts in dataArr; groups are scanned in
        // list order, so the first match wins, and only page 1 is searched.
        for (JsonElement g : post("dynamic/getdynamelist", session("page", "1")).getAsJsonObject("data").getAsJsonArray("content")) {
            for (JsonElement e : g.getAsJsonObject().getAsJsonArray("dataArr")) {
                JsonObject o = e.getAsJsonObject();
                // The price cap keeps the post affordable for the account in use; a high cap, as
                // in the lite test, lets the choice exceed the balance.
                if (o.get("type").getAsString().equals(type) && o.get("is_buy").getAsInt() == 0 && o.get("money").getAsInt() <= max) return o;
            }
        }
        // Failing with the type named makes a data set without such a post show up as a clear test
        // failure rather than a null.
        throw new AssertionError("no unbought " + type);
    }

    private Intent imagesIntent(int id, ArrayList<String> images, boolean needBuy) {
        return new Intent(ctx, ImagePagerActivity.class).putStringArrayListExtra("images", images).putExtra("is_stow", 0)
                .putExtra("dynamic_id", id).putExtra("needBuy", needBuy).putExtra("user_id", prefs.getInt("id", 0))
                .putExtra("token", prefs.getString("token", ""));
    }

    private Activity openImages(int id, ArrayList<String> images, boolean needBuy) {
        // setup() runs create, start and resume; settle follows so the assertions see the state
        // after the requests started by onCreate have been answered.
        Activity a = Robolectric.buildActivity(ImagePagerActivity.class, imagesIntent(id, images, needBuy)).setup().get();
        TestSupport.settle();
        return a;
    }

    private static ArrayList<String> images(JsonObject item) {
        ArrayList<String> list = new ArrayList<>();
        for (JsonElement e : item.getAsJsonArray("images")) list.add(e.getAsString());
        return list;
    }

    /** For the download threads: runs the main looper until done, at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms until done or until 10 s have passed; it never throws on a timeout, so
        // callers assert afterwards, and the last idle runs anything posted after the final check.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int saved() {
        // listFiles gives null when the folder does not exist yet, and that counts as 0 saved
        // files.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "19m").listFiles();
        return files == null ? 0 : files.length;
    }

    @Test
    public void imagePostIsBoughtPagedFavouritedAndDownloaded() throws Exception {
        TestSupport.login(ctx, "test", "123456");
        JsonObject item = unbought("image", 100);
        int id = item.get("id").getAsInt(), n = images(item).size(), before = TestSupport.balance(ctx);
        Activity a = openImages(id, images(item), true);
        // With needBuy true, opening the viewer buys the post: a balance of 100 and a price of 60
        // must leave 40.
        assertEquals(before - item.get("money").getAsInt(), TestSupport.balance(ctx));
        // The result intent carries is_buy 1 so the list that opened the viewer can mark the post
        // bought.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("is_buy", 0));
        TextView index = a.findViewById(R.id.tvIndex);
        // The index label is 1-based, as "current / total"; going to page 1 must show "2 / n", so
        // the chosen post needs at least two images.
        assertEquals("1 / " + n, index.getText().toString());
        ((ViewPager2) a.findViewById(R.id.imagePager)).setCurrentItem(1, false);
        assertEquals("2 / " + n, index.getText().toString());
        a.findViewById(R.id.photoView).performClick();
        // A tap on the picture hides the bottom button bar.
        assertEquals(View.GONE, a.findViewById(R.id.bottomButtons).getVisibility());

        ImageButton fav = a.findViewById(R.id.btn_favorite);
        assertEquals(R.drawable.ic_favorite_off, shadowOf(fav.getDrawable()).getCreatedFromResId());
        // Toggles favourite on and then off; each round checks the icon, the server's stow list
        // and the is_stow in the result intent.
        for (boolean on : new boolean[]{true, false}) {
            fav.performClick();
            TestSupport.settle();
            assertEquals(on ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off, shadowOf(fav.getDrawable()).getCreatedFromResId());
            // The trailing comma stops a prefix match: without it, "id":4 would also match
            // "id":41.
            assertEquals(on, post("dynamic/getdynamicstowlist", session("page", "1")).toString().contains("\"id\":" + id + ","));
            assertEquals(on ? 1 : 0, shadowOf(a).getResultIntent().getIntExtra("is_stow", -1));
        }

        int had = saved();
        a.findViewById(R.id.btn_download).performClick();
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.tvProgress);
        // contentEquals compares against the CharSequence that getText returns, without converting
        // it to a String first.
        waitFor(() -> "全部图片下载完成".contentEquals(progress.getText()));
        assertEquals("全部图片下载完成", progress.getText().toString());
        // One file is saved per image, so the count grows by exactly n.
        assertEquals(had + n, saved());
    }

    @Test
    public void purchaseRefusedForBalanceShowsNoImageAndCloses() {
        TestSupport.login(ctx, "lite", "123456");
        // The lite account with a cap of 1000 yields a post priced above its balance.
        JsonObject item = unbought("image", 1000);
        // DynamicFragment passes the post's images; a caller may also pass none.
        for (ArrayList<String> passed : Arrays.asList(images(item), null)) {
            Activity a = Robolectric.buildActivity(ImagePagerActivity.class, imagesIntent(item.get("id").getAsInt(), passed, true)).setup().get();
            // Before the purchase answer arrives the pager holds no pages, even when the image
            // list was passed in the intent.
            assertEquals(0, ((ViewPager2) a.findViewById(R.id.imagePager)).getAdapter().getItemCount());
            TestSupport.settle();
            assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
            // After the refusal toast the viewer finishes itself, in both rounds.
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void cancelWhilePausedEndsDownloadAndDeletesPartialFile() throws Exception {
        // A picture bigger than one read chunk, whose tail is held back until the cancel.
        CountDownLatch tail = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer big = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        big.createContext("/", ex -> {
            // The declared length of 65536 makes the client expect the whole body, so the read
            // stays open while the handler blocks after the first 16384 bytes.
            ex.sendResponseHeaders(200, 65536);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(new byte[16384]);
                os.flush();
                tail.await();
                os.write(new byte[49152]);
            } catch (InterruptedException ignored) {
            }
        });
        // A thread pool keeps the blocked handler from stalling any other request that reaches
        // this server.
        big.setExecutor(Executors.newCachedThreadPool());
        big.start();
        try {
            Activity a = openImages(1, new ArrayList<>(List.of("http://127.0.0.1:" + big.getAddress().getPort() + "/big.jpg")), false);
            int had = saved();
            a.findViewById(R.id.btn_download).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // Pause is pressed at once, before the first chunk is written to disk.
            d.findViewById(R.id.btnPause).performClick();
            // Waits until the partial file exists, so the close below has a file to delete.
            waitFor(() -> saved() > had);
            // Gives the download thread time to act on the pause before the close is pressed.
            Thread.sleep(400);
            d.findViewById(R.id.btnClose).performClick();
            // Releases the tail only after the close, so the download ends through the cancel and
            // not through a finished read.
            tail.countDown();
            // The partial file must be deleted, so the count returns to its value before the
            // download.
            waitFor(() -> saved() == had);
            assertEquals(had, saved());
        } finally {
            // Releasing again in finally keeps the handler thread from blocking forever when an
            // assertion fails; countDown on a zero count does nothing.
            tail.countDown();
            big.stop(0);
        }
    }

    @Test
    public void videoPostIsBoughtPlayedAndFavourited() throws Exception {
        TestSupport.login(ctx, "test", "123456");
        JsonObject item = unbought("video", 100);
        int id = item.get("id").getAsInt(), before = TestSupport.balance(ctx);
        Intent i = new Intent(ctx, PlayVideoActivity.class).putExtra("userid", prefs.getInt("id", 0)).putExtra("id", id)
                .putExtra("token", prefs.getString("token", "")).putExtra("needBuy", true).putExtra("is_stow", 0)
                .putExtra("cover", item.get("cover").getAsString()).putExtra("width", item.get("width").getAsInt()).putExtra("height", item.get("height").getAsInt());
        // create() runs onCreate only: the answers to its requests wait on the main looper, so no URL yet.
        ActivityController<PlayVideoActivity> c = Robolectric.buildActivity(PlayVideoActivity.class, i).create();
        Activity a = c.get();
        a.findViewById(R.id.btn_download).performClick();
        // Download pressed before the video address has arrived only shows a toast.
        assertEquals("视频地址未准备好", ShadowToast.getTextOfLatestToast());
        c.start().postCreate(null).resume().visible();
        TestSupport.settle();

        assertEquals(before - item.get("money").getAsInt(), TestSupport.balance(ctx));
        Player player = ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
        String sd = post("dynamic/getdynamicvideo", session("id", "" + id)).getAsJsonObject("data").get("videoUrlSD").getAsString();
        // The player is given the SD address with user_id and the rest of the session appended
        // after an ampersand.
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().startsWith(sd + "&user_id="));
        // Any state other than idle shows the player was prepared with that item.
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("is_buy", 0));

        a.findViewById(R.id.btn_favorite).performClick();
        TestSupport.settle();
        Intent result = shadowOf(a).getResultIntent();
        // A favourite updates the result intent and keeps is_buy and dynamic_id in it, so the
        // caller still sees the purchase.
        assertEquals(1, result.getIntExtra("is_stow", 0));
        assertEquals(1, result.getIntExtra("is_buy", 0));
        assertEquals(id, result.getIntExtra("dynamic_id", 0));

        // A held thumb stays where it is dragged, and the release seeks there.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        TestSupport.dragHalfway(a.findViewById(R.id.seekBar), player);

        // Sent to the background the video stops, and it plays on when the page comes back.
        player.play();
        c.pause();
        // Pausing the activity clears playWhenReady, and resuming sets it back because the video
        // was playing before.
        assertFalse(player.getPlayWhenReady());
        c.resume();
        assertTrue(player.getPlayWhenReady());
        c.pause().stop().destroy();

        // A page left before its video address arrives builds no player.
        CountDownLatch answer = new CountDownLatch(1);
        // The real video answer is captured first so the delayed server below can return it
        // unchanged.
        String video = post("dynamic/getdynamicvideo", session("id", "" + id)).toString();
        // Requests made from here on go to a server that holds every answer until the latch is
        // released.
        System.setProperty("a19m.baseUrl", TestSupport.serve(200, call -> {
            answer.await();
            return video;
        }));
        // putExtra changes the same intent i, so this page opens the post as already bought.
        ActivityController<PlayVideoActivity> left = Robolectric.buildActivity(PlayVideoActivity.class, i.putExtra("needBuy", false)).setup();
        // The page is destroyed before its video request is answered.
        left.pause().stop().destroy();
        answer.countDown();
        TestSupport.settle();
        // The answer that arrives after destroy must not build a player on the dead page.
        assertNull(((PlayerView) left.get().findViewById(R.id.playerView)).getPlayer());
    }

    @Test
    public void imageDownloadSavingNothingSaysSoAndViewOpensThePicturesFolder() throws Exception {
        // Media files sit next to the API, so the API base with api/ replaced by media/ gives
        // their address.
        String media = TestSupport.baseUrl().replace("api/", "media/");
        Activity a = openImages(1, new ArrayList<>(List.of(media + "missing.png")), false);
        // missing.png runs first and fails; img.png runs second and succeeds, so the last dialog
        // is the successful one.
        for (String url : new String[]{media + "missing.png", media + "img.png"}) {
            new ImageDownloadDialogUtils(a, List.of(url)).show();
            Dialog d = ShadowDialog.getLatestDialog();
            TextView open = d.findViewById(R.id.btnOpen);
            waitFor(() -> open.getVisibility() == View.VISIBLE);
            // A failed file shows "下载失败: " followed by its URL, and its button reads "关闭"; a full
            // success shows "全部图片下载完成", and its button reads "查看".
            assertEquals(url.endsWith("missing.png") ? "下载失败: " + url : "全部图片下载完成", ((TextView) d.findViewById(R.id.tvProgress)).getText().toString());
            assertEquals(url.endsWith("missing.png") ? "关闭" : "查看", open.getText().toString());
        }
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnOpen)).performClick();
        Uri folder = shadowOf(a).getNextStartedActivity().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        assertEquals("primary:Pictures/19m", DocumentsContract.getDocumentId(folder));
    }
}
