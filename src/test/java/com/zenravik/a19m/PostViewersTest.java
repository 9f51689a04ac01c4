package com.zenravik.a19m;

import static com.zenravik.a19m.TestSupport.post;
import static com.zenravik.a19m.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Image and video posts (ImagePagerActivity, PlayVideoActivity), opened as DynamicFragment opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class PostViewersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.start();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    /** The first unbought post of that type costing at most max on the list's first page, as DynamicFragment gets it. */
    private JsonObject unbought(String type, int max) {
        for (JsonElement g : post("dynamic/getdynamelist", "page", "1", "user_id", "" + prefs().getInt("id", 0),
                "token", prefs().getString("token", "")).getAsJsonObject("data").getAsJsonArray("content")) {
            for (JsonElement e : g.getAsJsonObject().getAsJsonArray("dataArr")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("type").getAsString().equals(type) && o.get("is_buy").getAsInt() == 0
                        && o.get("money").getAsInt() <= max) return o;
            }
        }
        throw new AssertionError("no unbought " + type);
    }

    private ActivityController<ImagePagerActivity> openImages(int id, ArrayList<String> images, boolean needBuy) {
        Intent i = new Intent(ctx, ImagePagerActivity.class);
        i.putStringArrayListExtra("images", images);
        i.putExtra("is_stow", 0);
        i.putExtra("dynamic_id", id);
        i.putExtra("needBuy", needBuy);
        i.putExtra("user_id", prefs().getInt("id", 0));
        i.putExtra("token", prefs().getString("token", ""));
        ActivityController<ImagePagerActivity> c = Robolectric.buildActivity(ImagePagerActivity.class, i).setup();
        settle();
        return c;
    }

    private static ArrayList<String> images(JsonObject item) {
        ArrayList<String> list = new ArrayList<>();
        for (JsonElement e : item.getAsJsonArray("images")) list.add(e.getAsString());
        return list;
    }

    private static int drawable(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] saved() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "19m").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void imagePostIsBoughtPagedFavouritedAndDownloaded() {
        TestSupport.login(ctx, "test", "123456");
        JsonObject item = unbought("image", 100);
        int id = item.get("id").getAsInt(), before = TestSupport.balance(ctx);
        Activity a = openImages(id, images(item), true).get();
        assertEquals(before - item.get("money").getAsInt(), TestSupport.balance(ctx));
        int n = images(item).size();
        TextView index = a.findViewById(R.id.tvIndex);
        assertEquals("1 / " + n, index.getText().toString());
        ((ViewPager2) a.findViewById(R.id.imagePager)).setCurrentItem(1, false);
        assertEquals("2 / " + n, index.getText().toString());

        ImageButton fav = a.findViewById(R.id.btn_favorite);
        assertEquals(R.drawable.ic_favorite_off, drawable(fav));
        String stows = "dynamic/getdynamicstowlist";
        for (boolean on : new boolean[]{true, false}) {
            fav.performClick();
            settle();
            assertEquals(on ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off, drawable(fav));
            assertEquals(on, post(stows, "page", "1", "user_id", "" + prefs().getInt("id", 0), "token",
                    prefs().getString("token", "")).toString().contains("\"id\":" + id + ","));
        }

        int had = saved().length;
        a.findViewById(R.id.btn_download).performClick();
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.tvProgress);
        waitFor(() -> "全部图片下载完成".contentEquals(progress.getText()));
        assertEquals("全部图片下载完成", progress.getText().toString());
        assertEquals(had + n, saved().length);
        for (File f : saved()) assertTrue(f.length() > 0);
    }

    @Test
    public void purchaseRefusedForBalanceShowsMessageAndCloses() {
        TestSupport.login(ctx, "lite", "123456");
        JsonObject item = unbought("image", 1000);
        Activity a = openImages(item.get("id").getAsInt(), images(item), true).get();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelWhilePausedEndsDownloadAndDeletesPartialFile() throws Exception {
        TestSupport.login(ctx, "test", "123456");
        // A picture bigger than one read chunk, whose tail is held back until the cancel.
        CountDownLatch tail = new CountDownLatch(1);
        HttpServer big = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        big.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 65536);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(new byte[16384]);
                os.flush();
                tail.await();
                os.write(new byte[49152]);
            } catch (InterruptedException ignored) {
            }
        });
        big.setExecutor(Executors.newCachedThreadPool());
        big.start();
        try {
            ArrayList<String> urls = new ArrayList<>(List.of("http://127.0.0.1:" + big.getAddress().getPort() + "/big.jpg"));
            Activity a = openImages(1, urls, false).get();
            int had = saved().length;
            a.findViewById(R.id.btn_download).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            d.findViewById(R.id.btnPause).performClick();
            waitFor(() -> saved().length > had);
            Thread.sleep(400);
            d.findViewById(R.id.btnClose).performClick();
            tail.countDown();
            waitFor(() -> saved().length == had);
            assertEquals(had, saved().length);
            assertNotEquals("全部图片下载完成", ((TextView) d.findViewById(R.id.tvProgress)).getText().toString());
        } finally {
            tail.countDown();
            big.stop(0);
        }
    }

    @Test
    public void videoPostIsBoughtPlayedAndFavourited() {
        TestSupport.login(ctx, "test", "123456");
        JsonObject item = unbought("video", 100);
        int id = item.get("id").getAsInt(), before = TestSupport.balance(ctx);
        Intent i = new Intent(ctx, PlayVideoActivity.class);
        i.putExtra("userid", prefs().getInt("id", 0));
        i.putExtra("id", id);
        i.putExtra("token", prefs().getString("token", ""));
        i.putExtra("needBuy", true);
        i.putExtra("is_stow", 0);
        i.putExtra("cover", item.get("cover").getAsString());
        i.putExtra("width", item.get("width").getAsInt());
        i.putExtra("height", item.get("height").getAsInt());
        ActivityController<PlayVideoActivity> c = Robolectric.buildActivity(PlayVideoActivity.class, i).setup();
        Activity a = c.get();
        a.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("视频地址未准备好", ShadowToast.getTextOfLatestToast());
        settle();

        assertEquals(before - item.get("money").getAsInt(), TestSupport.balance(ctx));
        Player player = ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
        String sd = post("dynamic/getdynamicvideo", "id", "" + id, "user_id", "" + prefs().getInt("id", 0),
                "token", prefs().getString("token", "")).getAsJsonObject("data").get("videoUrlSD").getAsString();
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().startsWith(sd + "&user_id="));
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("is_buy", 0));

        a.findViewById(R.id.btn_favorite).performClick();
        settle();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(1, result.getIntExtra("is_stow", 0));
        assertEquals(1, result.getIntExtra("is_buy", 0));
        assertEquals(id, result.getIntExtra("dynamic_id", 0));
        c.destroy();
    }
}
