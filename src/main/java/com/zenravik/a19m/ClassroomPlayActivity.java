/*
 * Plays a classroom video whose playable address comes from a server call made as soon as the
 * screen opens. onCreate wires a custom seek bar and a tap-to-toggle gesture. fetchVideoUrl then
 * posts the resource id with the saved user id and token, and on a usable reply appends those
 * credentials to the standard-definition URL, builds the ExoPlayer through initPlayer, and stores
 * the high-definition URL for the download button. updateSeekRunnable polls the player every 500
 * ms to move the seek bar and time label, sharing the userSeeking flag with the seek bar listener.
 * Lifecycle callbacks stop that loop, pause playback and release the player.
 */
package com.zenravik.a19m;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.zenravik.a19m.Utils.OkHttpUtils;
import com.zenravik.a19m.Utils.VideoDownloadDialog;
import com.zenravik.a19m.other.GlobalConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

////教室


public class ClassroomPlayActivity extends AppCompatActivity {

    private PlayerView playerView;
    /**
     * Null until the server reply arrives and initPlayer builds it, and again after onDestroy; the
     * seek bar, tap, refresh loop and lifecycle code all check for null before using it.
     */
    private ExoPlayer player;
    private ImageButton btnDownload;
    private String downloadUrl; // 从接口返回的 URL
    private View loadingLayout;

    private SeekBar seekBar;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    /**
     * Created on the thread that constructs the activity, the main thread, so the refresh loop can
     * update views directly.
     */
    private Handler handler = new Handler();
    private ImageView ivPlayPause;
    /**
     * Kept apart from handler so that clearing every pending message here cancels only icon hides
     * and never the seek bar loop.
     */
    private Handler iconHandler = new Handler();
    // While the thumb is held, the refresh loop leaves the seek bar and the time label to the drag.
    private boolean userSeeking = false;


    // 从 Intent 接收的资源 ID
    private int resourceId;


    private GestureDetector gestureDetector;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motionplay_video);

        playerView = findViewById(R.id.playerView);
        btnDownload = findViewById(R.id.btn_download);
        loadingLayout = findViewById(R.id.loadingLayout);

        seekBar = findViewById(R.id.seekBar);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        ivPlayPause = findViewById(R.id.ivPlayPause);

        // 【核心操作 1】：彻底关闭并隐藏 ExoPlayer 自带的默认暂停大UI，防止覆盖！
        playerView.setUseController(false);
        // Keeps the display awake while the video view is on screen.
        playerView.setKeepScreenOn(true);

        ImageButton btnFullscreen = findViewById(R.id.btn_fullscreen);
        // The layout's fullscreen button is hidden, so this screen offers no fullscreen switch.
        btnFullscreen.setVisibility(View.GONE);

        // 显示 Loading
        loadingLayout.setVisibility(View.VISIBLE);

        // 接收静态 ID
        resourceId = getIntent().getIntExtra("resource_id", 0);

        // seekBar 拖动事件
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // While dragging, this maps the 0–100 bar to milliseconds only for the label;
                    // the player is not moved yet. For a 600000 ms video at progress 25: 600000 *
                    // 25 / 100 = 150000 ms, shown as 2:30.
                    long positionMs = player.getDuration() * progress / 100;
                    tvCurrentTime.setText(formatTime(positionMs));
                }
            }
            // Stops the refresh loop from overwriting the thumb while the finger is down.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { userSeeking = true; }
            // Seeks once on release, using the bar's final progress, then hands the bar back to
            // the refresh loop.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    long positionMs = player.getDuration() * seekBar.getProgress() / 100;
                    player.seekTo(positionMs);
                }
                userSeeking = false;
            }
        });

        // onSingleTapConfirmed fires only after the detector rules out a double tap, so the toggle
        // lands a short moment after the tap.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        // 显示暂停图标
                        showCenterIcon(R.drawable.pause);
                    } else {
                        player.play();
                        // 显示播放图标
                        showCenterIcon(R.drawable.player);
                    }
                }
                return true;
            }
        });

// 4. 设置触摸监听（替换 PlayerView 的默认行为）
        playerView.setOnTouchListener((v, event) -> {
            // Returning true claims the whole touch stream, so taps reach only this detector,
            // which picks play or pause from player.isPlaying().
            gestureDetector.onTouchEvent(event);
            return true; // 消费事件，阻止原始分发
        });

        // 【核心操作 2】：在 onCreate 加载时立马发起请求，直接获取带 Token 的 URL
        fetchVideoUrl(resourceId);


        // Taps do nothing until the server reply has set downloadUrl.
        btnDownload.setOnClickListener(v -> {
            if (downloadUrl != null && !downloadUrl.isEmpty()) {
                new VideoDownloadDialog(this, downloadUrl).show();
            }
        });
    }

    // 【核心操作 3】：强制显示大图标，并在 2000ms (2秒) 后自动隐藏
    private void showCenterIcon(int iconResId) {
        ivPlayPause.setImageResource(iconResId);
        ivPlayPause.setVisibility(View.VISIBLE);

        // 清除所有正在等待隐藏的旧请求，防止连续点击时闪烁错乱
        iconHandler.removeCallbacksAndMessages(null);

        // 开启新的倒计时，2000ms 后隐藏
        iconHandler.postDelayed(() -> ivPlayPause.setVisibility(View.GONE), 2000);
    }


    private String formatTime(long ms) {
        // Whole seconds only, and minutes are never folded into hours: 3725000 ms becomes 3725 s,
        // then 62 min and 5 s, printed as 62:05.
        int totalSec = (int)(ms / 1000);
        int min = totalSec / 60;
        int sec = totalSec % 60;
        return String.format("%d:%02d", min, sec);
    }

    /**
     * 【核心同步逻辑】：静默获取播放所需的真实 Token 和 URL
     */
    private void fetchVideoUrl(int id) {
        String url = GlobalConfig.getInstance().getBaseUrl() + "classroom/getresources";

        // Absent preferences are sent as an empty token and user id 0.
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        String token = prefs.getString("token", "");
        int userId = prefs.getInt("id", 0);

        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("user_id", String.valueOf(userId));
        params.put("token", token);

        // Results are passed through runOnUiThread before any view is touched.
        OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // An empty body ends the call with no toast, and the loading layer keeps
                    // showing.
                    if (response.body() == null) return;
                    String resData = response.body().string();
                    Gson gson = new Gson();
                    ResourcePlayResponse res = gson.fromJson(resData, ResourcePlayResponse.class);

                    // If data is missing, the failure toast is shown and loading stays visible.
                    if (res != null && res.getData() != null) {
                        String playUrl = res.getData().getVideo_sd();

                        runOnUiThread(() -> {
                            // A screen closed before the answer gets no player.
                            if (isDestroyed()) return;
                            // 数据回来了，隐藏加载层，并初始化播放器
                            loadingLayout.setVisibility(View.GONE);

                            // 【关键】：拼接真实的 Token 参数
                            String finalUrl = playUrl + "&token=" + token + "&user_id=" + userId + "&resources_id=" + id;
                            // initPlayer ignores any call once a player exists, so a repeated
                            // reply cannot build a second player.
                            initPlayer(finalUrl);



                            // 同步给下载按钮准备高清 URL
                            downloadUrl  = res.getData().getVideo_hd() + "&token=" + token + "&user_id=" + userId + "&resources_id=" + id ;
                        });
                    } else {
                        // Calling onFailure directly reuses its log and toast for a reply that
                        // parsed but carried no data.
                        onFailure(call, new IOException("no video data"));
                    }
                } catch (Exception e) {
                    // A parse failure is shown as a load failure; loading stays visible.
                    onFailure(call, new IOException(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Only a toast is shown; the loading layer is left as it is, and no retry is made.
                runOnUiThread(() -> Toast.makeText(ClassroomPlayActivity.this, "视频加载失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * 初始化播放器
     */
    private void initPlayer(String finalUrl) {
        if (player != null) return; // 防止重复初始化

        // 配置网络请求工厂（设置 User-Agent，允许跨协议重定向）
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0")
                .setAllowCrossProtocolRedirects(true);

        // DefaultDataSource sends http and https URIs to the HTTP factory above and handles local
        // schemes itself.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);

        // 注入媒体源工厂
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();

        // Binds the view's video surface to this player; the built-in controls stay off, as set in
        // onCreate.
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(finalUrl);
        player.setMediaItem(mediaItem);
        player.prepare();

        // 监听加载状态
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Buffering shows the loading layer again, including stalls after playback has
                // begun; the other listed states hide it.
                if (playbackState == Player.STATE_BUFFERING) {
                    loadingLayout.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                    loadingLayout.setVisibility(View.GONE);
                    if (playbackState == Player.STATE_READY) {
                        // Duration is shown once the player reaches READY, when it is known; until
                        // getDuration() is positive, the refresh loop skips its update.
                        tvTotalTime.setText(formatTime(player.getDuration()));
                    }
                }

            }


            @Override
            public void onPlayerError(PlaybackException error) {
                loadingLayout.setVisibility(View.GONE);
                // The loading layer is hidden and a toast is shown; the player is neither released
                // nor retried.
                Toast.makeText(ClassroomPlayActivity.this, "视频播放失败", Toast.LENGTH_SHORT).show();
            }
        });

        // 启动进度条循环
        handler.post(updateSeekRunnable);

        // Starts playback at once; the first tick of the refresh loop was posted just before.
        player.play();
        player.setPlayWhenReady(true);

    }

    /**
     * Reschedules itself every 500 ms indefinitely; onPause and onDestroy stop it, and onResume
     * starts it again once a player exists.
     */
    private final Runnable updateSeekRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the update while the duration is unknown or the thumb is held, but still
            // reschedules. At 45000 ms of 180000 ms, progress is 45000 * 100 / 180000 = 25.
            if (player != null && seekBar != null && player.getDuration() > 0 && !userSeeking) {
                long position = player.getCurrentPosition();
                int progress = (int) (position * 100 / player.getDuration());
                seekBar.setProgress(progress);
                tvCurrentTime.setText(formatTime(position));
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the loop only if a player exists; before the server reply arrives, initPlayer
        // starts it instead.
        if (player != null) handler.post(updateSeekRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused here but not resumed in onResume, so the user taps to continue.
        if (player != null) player.pause();
        handler.removeCallbacks(updateSeekRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both handlers are cleared before release, so no queued tick or icon hide runs after the
        // player is gone.
        handler.removeCallbacks(updateSeekRunnable);
        iconHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            // Nulling the field makes any late tap, drag or tick pass over the player through its
            // null checks.
            player = null;
        }
    }

    // ================== 内部解析类 ==================
    public class ResourcePlayResponse {
        /**
         * Gson fills these fields by their JSON key names; this activity reads only data.
         */
        private int code;
        private String msg;
        private Data data;

        public Data getData() { return data; }

        public static class Data {
            /**
             * Both URLs must already carry a query string, because the credentials are appended
             * beginning with &.
             */
            private String video_sd;
            private String video_hd;
            private String video_frame;

            public String getVideo_sd() { return video_sd; }
            public String getVideo_hd() { return video_hd; }
            public String getVideo_frame() { return video_frame; }
        }
    }
}
