/*
 * Drives an ExoPlayer through custom views instead of PlayerView's built-in controller. A 500 ms
 * Handler loop runs from onResume until onPause, copying the position into the seek bar as a 0 to
 * 100 percentage and into the time label. The userSeeking flag gives both views to the drag while
 * the thumb is held. The player is built once in onCreate, paused in onPause and released in
 * onDestroy.
 */
package com.zenravik.a19m;

import android.content.pm.ActivityInfo;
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

import com.zenravik.a19m.Utils.VideoDownloadDialog;

////长训练

public class MotionPlayActivity extends AppCompatActivity {

    /**
     * Plays the course video that MotiondetailActivity passes as "video_url", with the same seek
     * bar, tap toggle and center icon as ClassroomPlayActivity; "download_url" feeds the download
     * button.
     */
    private PlayerView playerView;
    private ExoPlayer player;
    private View loadingLayout;

    private SeekBar seekBar;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    /**
     * Created on the main thread, so updateSeekRunnable runs there and may touch views.
     */
    private Handler handler = new Handler();
    private ImageView ivPlayPause;
    /**
     * Kept apart from handler so clearing pending icon hides does not also cancel the seek loop.
     */
    private Handler iconHandler = new Handler();
    // While the thumb is held, the refresh loop leaves the seek bar and the time label to the drag.
    private boolean userSeeking = false;

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motionplay_video);

        playerView = findViewById(R.id.playerView);
        ImageButton btnDownload = findViewById(R.id.btn_download);
        ImageButton btnFullscreen = findViewById(R.id.btn_fullscreen);
        loadingLayout = findViewById(R.id.loadingLayout);

        seekBar = findViewById(R.id.seekBar);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        ivPlayPause = findViewById(R.id.ivPlayPause);

        // Hides PlayerView's own controls; all control comes from the views found above.
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        // The loading overlay shows from the start until the first playback state other than
        // buffering.
        loadingLayout.setVisibility(View.VISIBLE);

        String videoUrl = getIntent().getStringExtra("video_url");
        String downloadUrl = getIntent().getStringExtra("download_url");

        // seekBar 拖动事件：拖动时只预览时间，松手时跳转
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // Converts the percentage to milliseconds: progress 25 of a 200000 ms video
                    // shows 0:50.
                    tvCurrentTime.setText(formatTime(player.getDuration() * progress / 100));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { userSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // The seek happens once on release rather than on every progress change during
                    // the drag.
                    player.seekTo(player.getDuration() * seekBar.getProgress() / 100);
                }
                // Cleared after the seek so the next loop tick reads the new position.
                userSeeking = false;
            }
        });

        // 单击切换播放/暂停
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed waits out the double tap window, so a double tap does not
                // toggle twice.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        // The icon shows the state just entered: pause after pausing, player after
                        // resuming.
                        showCenterIcon(R.drawable.pause);
                    } else {
                        player.play();
                        showCenterIcon(R.drawable.player);
                    }
                }
                return true;
            }
        });
        playerView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            // Consuming every event keeps the detector receiving the whole gesture; returning
            // false would stop later events from arriving.
            return true;
        });

        btnDownload.setOnClickListener(v -> {
            // With no download URL the button does nothing.
            if (downloadUrl != null && !downloadUrl.isEmpty()) {
                new VideoDownloadDialog(this, downloadUrl).show();
            }
        });

        // 全屏：横屏与竖屏之间切换
        btnFullscreen.setOnClickListener(v -> {
            // Any state but an explicit landscape request, including the initial unspecified one,
            // switches to landscape.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        initPlayer(videoUrl);
    }

    private void showCenterIcon(int iconResId) {
        ivPlayPause.setImageResource(iconResId);
        ivPlayPause.setVisibility(View.VISIBLE);
        // Clearing earlier hides means a quick second tap keeps the icon up for a full two seconds
        // from that tap.
        iconHandler.removeCallbacksAndMessages(null);
        iconHandler.postDelayed(() -> ivPlayPause.setVisibility(View.GONE), 2000);
    }

    private String formatTime(long ms) {
        // Drops the milliseconds and has no hour field, so 3725000 ms shows as 62:05.
        int totalSec = (int) (ms / 1000);
        return String.format("%d:%02d", totalSec / 60, totalSec % 60);
    }

    private void initPlayer(String url) {
        // Redirects that switch between http and https are followed, which the HTTP data source
        // refuses by default.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0")
                .setAllowCrossProtocolRedirects(true);
        // DefaultDataSource wraps the HTTP factory so non-network URIs such as local files still
        // resolve.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        playerView.setPlayer(player);

        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Every non-buffering state hides the overlay, including idle after an error and
                // the ended state.
                if (playbackState == Player.STATE_BUFFERING) {
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    if (playbackState == Player.STATE_READY) {
                        // Set on each ready state, so the total also appears when the duration
                        // becomes known after buffering.
                        tvTotalTime.setText(formatTime(player.getDuration()));
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(MotionPlayActivity.this, "视频播放失败", Toast.LENGTH_SHORT).show();
            }
        });

        // Playback begins as soon as preparation allows; the listener above manages the overlay
        // meanwhile.
        player.play();
    }

    private final Runnable updateSeekRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the update while the duration is unknown or zero, which also avoids dividing
            // by zero, and while the user drags.
            if (player != null && player.getDuration() > 0 && !userSeeking) {
                long position = player.getCurrentPosition();
                // 30000 ms into a 120000 ms video gives progress 25.
                seekBar.setProgress((int) (position * 100 / player.getDuration()));
                tvCurrentTime.setText(formatTime(position));
            }
            // Reposts itself whether or not it updated, so the loop runs until onPause or
            // onDestroy removes it.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the loop on each return to the screen; onPause removes it, so only one copy runs.
        handler.post(updateSeekRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback; nothing resumes it on return.
        if (player != null) player.pause();
        handler.removeCallbacks(updateSeekRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(updateSeekRunnable);
        // Drops a pending icon hide so it cannot run after the activity is gone.
        iconHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            // Set to null so later callbacks that check player != null skip it.
            player = null;
        }
    }
}
