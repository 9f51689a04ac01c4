/*
 * Plays one paid or free video item: ids, token, cover and video size come from the launching
 * Intent, an optional purchase request comes first, then the server is asked for HD and SD
 * addresses and the SD one streams through an ExoPlayer bound to a PlayerView whose stock controls
 * are off. Network replies arrive on OkHttp callback threads and are moved to the UI thread with
 * runOnUiThread before any view is touched. A seek bar refreshed by a 500 ms Handler loop and a
 * GestureDetector on the player view stand in for the controller. Favorite and purchase outcomes
 * go back to the caller through setResult, and the lifecycle hooks pause, resume and release the
 * player.
 */
package com.zenravik.a19m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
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

/**
 * 视频播放页面
 */
public class PlayVideoActivity extends Activity {
	// 控件
	private PlayerView playerView;
	private ImageButton favoriteBtn;
	private ExoPlayer player;
	private ImageView videoPoster; // 视频封面
	private ImageButton downloadBtn;
	private String cover; // 封面图
	/**
	 * Stays null until requestVideoUrl succeeds, so the download button refuses to open the dialog
	 * before then.
	 */
	private String videoUrlHD; // 原画视频链接
	/**
	 * Defaults to true when the extra is missing, so a purchase request is sent before the video
	 * address is fetched.
	 */
	private boolean needBuy;
	private Handler handler = new Handler(); // 用于定时更新进度
	/**
	 * 1 means favorited and any other value shows the "off" icon; toggleFavorite treats only 0 as
	 * "not yet favorited".
	 */
	private int isStow = 0; // 默认0
	/**
	 * Kept apart from handler so that removeCallbacksAndMessages(null) here cannot cancel the seek
	 * refresh loop.
	 */
	private Handler iconHandler = new Handler(); // 使用Handler控制图标显示时间
	// 视频尺寸
	private int videoWidth;
	private int videoHeight;
	/**
	 * Set on STATE_ENDED so the next single tap restarts from the default position instead of only
	 * toggling play and pause.
	 */
	private boolean isEnded = false;
	// 中间暂停/播放图标
	private ImageView ivPlayPause;
	// SeekBar 相关控件
	private SeekBar seekBar;
	private TextView tvCurrentTime, tvTotalTime;
	private GestureDetector gestureDetector;// 手势监听
	// While the thumb is held, the refresh loop leaves the seek bar and the time label to the drag.
	private boolean userSeeking = false;
	// Set when onPause stops the playback, so that onResume starts it again.
	private boolean resumePlayback = false;
	// 定时更新进度
	private final Runnable updateSeekRunnable = new Runnable() {
		@Override
		public void run() {
			// A duration of zero or less (not yet known) skips the update, which also keeps the
			// division below from dividing by zero.
			if (player != null && seekBar != null && player.getDuration() > 0 && !userSeeking) {
				long position = player.getCurrentPosition();
				// The product is taken in long before the cast, so long videos cannot overflow an
				// int; at 30000 ms of 120000 ms this gives 30000*100/120000 = 25.
				int progress = (int) (position * 100 / player.getDuration());
				seekBar.setProgress(progress);
				// 更新左侧时间
				tvCurrentTime.setText(formatTime(position));
			}
			// Reposts itself on every run, even when nothing was updated, so the loop continues
			// until onDestroy removes it.
			handler.postDelayed(this, 500);
		}
	};

	// 数据
	private int user_id;
	private int dynamicId;
	private String token;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video);
		playerView = findViewById(R.id.playerView);
		favoriteBtn = findViewById(R.id.btn_favorite);
		videoPoster = findViewById(R.id.videoPoster);
		downloadBtn = findViewById(R.id.btn_download);
		// === 关闭默认控件，使用自定义进度条 ===
		playerView.setUseController(false);
		playerView.setKeepScreenOn(true);
		// === 初始化自定义控件 ===
		ivPlayPause = findViewById(R.id.ivPlayPause);
		seekBar = findViewById(R.id.seekBar);
		tvCurrentTime = findViewById(R.id.tvCurrentTime);
		tvTotalTime = findViewById(R.id.tvTotalTime);
		// 拖动监听
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Updates pushed by the refresh loop arrive with fromUser false and are ignored;
				// for a drag to 40 on a 200000 ms video, seekPos is 80000 and the label shows
				// 1:20.
				if (fromUser && player != null) {
					long duration = player.getDuration();
					long seekPos = (duration * progress / 100);
					// 实时更新左侧时间，但不频繁 seekTo
					tvCurrentTime.setText(formatTime(seekPos));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops the refresh loop from moving the thumb back while the finger is still on
				// it.
				userSeeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (player != null) {
					long duration = player.getDuration();
					// The same percentage formula as the drag label, but the player seeks only
					// once, on release.
					long seekPos = (duration * seekBar.getProgress() / 100);
					player.seekTo(seekPos); // 松手时再 seekTo
				}
				userSeeking = false;
			}
		});
		// 获取参数
		Intent intent = getIntent();
		user_id = intent.getIntExtra("userid", 0);
		dynamicId = intent.getIntExtra("id", 0);
		token = intent.getStringExtra("token");
		needBuy = intent.getBooleanExtra("needBuy", true);
		isStow = intent.getIntExtra("is_stow", 0);

		// 获取封面图地址和视频尺寸
		cover = intent.getStringExtra("cover");
		videoWidth = intent.getIntExtra("width", 0);
		videoHeight = intent.getIntExtra("height", 0);

		// 初始化封面图
		if (cover != null && !cover.isEmpty()) {
			Glide.with(this).load(cover).into(videoPoster);
			// 设置封面图尺寸
			if (videoWidth > 0 && videoHeight > 0) {
				// 计算显示尺寸（保持比例）
				int screenWidth = getResources().getDisplayMetrics().widthPixels;
				// Height follows the video's aspect ratio at full screen width: a 1080 px screen
				// with a 1920x1080 video gives 1080*1080/1920 = 607.
				int targetHeight = screenWidth * videoHeight / videoWidth;

				// 设置ImageView尺寸
				FrameLayout.LayoutParams posterParams = (FrameLayout.LayoutParams) videoPoster.getLayoutParams();
				posterParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				posterParams.height = targetHeight;
				// 设置居中
				posterParams.gravity = Gravity.CENTER;
				videoPoster.setLayoutParams(posterParams);
				// 设置PlayerView尺寸（与封面图一致）
				FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) playerView.getLayoutParams();
				playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				playerParams.height = targetHeight;
				// 设置居中
				playerParams.gravity = Gravity.CENTER;
				playerView.setLayoutParams(playerParams);
			}
		}

		// 设置收藏按钮状态
		updateFavoriteIcon();
		// 点击收藏按钮
		favoriteBtn.setOnClickListener(v -> toggleFavorite());
		// 下载功能
		downloadBtn.setOnClickListener(v -> {
			if (videoUrlHD == null || videoUrlHD.isEmpty()) {
				Toast.makeText(this, "视频地址未准备好", Toast.LENGTH_SHORT).show();
				return;
			}
			// 打开下载弹窗
			VideoDownloadDialog dialog = new VideoDownloadDialog(this, videoUrlHD);
			dialog.show();
		});

		// 发起视频请求
		if (needBuy) {
			requestBuy();
		} else {
			requestVideoUrl();
		}

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				toggleFavorite();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (player == null)
					return true;

				// After the end isPlaying is false, so without this branch a tap would call play
				// at the end position instead of restarting.
				if (isEnded) {
					player.seekToDefaultPosition();
					player.play();
					isEnded = false;
					showCenterIcon(R.drawable.player, false);
					return true;
				}

				if (player.isPlaying()) {
					player.pause();
					showCenterIcon(R.drawable.pause, false);
				} else {
					player.play();
					showCenterIcon(R.drawable.player, false);
				}
				return true;
			}
		});
		// === 绑定手势到视频区域 ===
		playerView.setOnTouchListener((v, event) -> {
			gestureDetector.onTouchEvent(event);
			return true;
		});

	}

	/** ============================ UI / 收藏 / 播放控制 ============================ **/

	private void updateFavoriteIcon() {
		favoriteBtn.setImageResource(isStow == 1 ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
	}

	private void toggleFavorite() {
		// True when the item is not yet favorited, which picks the add endpoint; otherwise the
		// cancel endpoint is called.
		boolean newStow = isStow == 0;
		String api = newStow ? "dynamic/dynamicaddstow" : "dynamic/dynamiccancelstow";
		String url = GlobalConfig.getInstance().getBaseUrl() + api;

		Map<String, String> params = new HashMap<>();
		params.put("user_id", String.valueOf(user_id));
		params.put("id", String.valueOf(dynamicId));
		params.put("token", token);

		OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(() -> Toast.makeText(PlayVideoActivity.this, "操作失败", Toast.LENGTH_SHORT).show());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (OkHttpUtils.failOnErrorStatus(call, response, this))
					return;
				// The body can be read only once, so it is kept in a string before parsing.
				String json = response.body().string();
				BuyResult res = new Gson().fromJson(json, BuyResult.class);
				runOnUiThread(() -> {
					if (res.code == 1) {
						// The flag changes only after the server answers with code 1, so the icon
						// never shows a state the server refused.
						isStow = newStow ? 1 : 0;
						updateFavoriteIcon();
						// 回传收藏结果
						Intent data = new Intent();
						data.putExtra("dynamic_id", dynamicId);
						data.putExtra("is_stow", isStow);
						// setResult replaces any earlier result, so the purchase flag is repeated
						// here to keep it in the intent the caller receives.
						if (needBuy)
							data.putExtra("is_buy", 1);
						setResult(RESULT_OK, data);
						showFavoriteAnimation(newStow);
						Toast.makeText(PlayVideoActivity.this, isStow == 1 ? "已收藏" : "已取消收藏", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(PlayVideoActivity.this, res.msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * 在中间显示暂停或播放图标
	 * 
	 * @param iconRes      图标资源ID
	 * @param isAutoFade   是否自动淡出
	 */
	private void showCenterIcon(int iconRes, boolean isAutoFade) {
		ivPlayPause.setImageResource(iconRes);
		ivPlayPause.setVisibility(View.VISIBLE);
		// 停止之前的隐藏任务
		iconHandler.removeCallbacksAndMessages(null);
		if (isAutoFade) {
			iconHandler.postDelayed(() -> ivPlayPause.setVisibility(View.GONE), 2000); // 2秒后自动隐藏
		}
	}

	/****************************
	 * * 功能区（请求 / 购买 / 播放）
	 *
	 ****************************/
	// 发起购买, 请求视频返回数据
	private void requestBuy() {
		String baseUrl = GlobalConfig.getInstance().getBaseUrl();
		String api = "dynamic/moneydynamicbuy";
		String url = baseUrl + api;

		Map<String, String> params = new HashMap<>();
		params.put("user_id", String.valueOf(user_id));
		params.put("id", String.valueOf(dynamicId));
		params.put("token", token);
		OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(() -> Toast.makeText(PlayVideoActivity.this, "网络错误", Toast.LENGTH_SHORT).show());
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (OkHttpUtils.failOnErrorStatus(call, response, this))
					return;
				String json = response.body().string();

				BuyResult res = new Gson().fromJson(json, BuyResult.class);

				runOnUiThread(() -> {
					// An empty reply parses to null and is handled like a refusal.
					if (res != null && res.code == 1) {
						// 回传购买结果，供列表刷新
						Intent data = new Intent();
						data.putExtra("dynamic_id", dynamicId);
						data.putExtra("is_stow", isStow);
						data.putExtra("is_buy", 1);
						setResult(RESULT_OK, data);

						// Chained here so the video address is requested only after the purchase
						// succeeds.
						requestVideoUrl();
					} else {
						// Any other reply closes the page through handleError.
						handleError(res);
					}
				});
			}
		});
	}

	// 请求视频地址
	private void requestVideoUrl() {
		String baseUrl = GlobalConfig.getInstance().getBaseUrl();
		String api = "dynamic/getdynamicvideo";
		String url = baseUrl + api;

		Map<String, String> params = new HashMap<>();
		params.put("user_id", String.valueOf(user_id));
		params.put("id", String.valueOf(dynamicId));
		params.put("token", token);
		OkHttpUtils.sendRequest(url, "POST", params, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(() -> Toast.makeText(PlayVideoActivity.this, "获取视频失败", Toast.LENGTH_SHORT).show());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (OkHttpUtils.failOnErrorStatus(call, response, this))
					return;
				String json = response.body().string();
				VideoResult res = new Gson().fromJson(json, VideoResult.class);
				runOnUiThread(() -> {
					if (res.code == 1 && res.data != null) {
						// 拼接用户参数
						videoUrlHD = res.data.videoUrlHD + "&user_id=" + user_id + "&dynamic_id=" + dynamicId
								+ "&token=" + token;
						String videoUrlSD = res.data.videoUrlSD + "&user_id=" + user_id + "&dynamic_id=" + dynamicId
								+ "&token=" + token;
						// SD is streamed for playback while the HD address is kept only for the
						// download dialog.
						playVideo(videoUrlSD);
					} else {
						Toast.makeText(PlayVideoActivity.this, res.msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	// 播放视频
	private void playVideo(String videoUrl) {
		// A page closed before the address arrived gets no player.
		if (isDestroyed())
			return;
		// A new player is built for each successful address reply; onDestroy releases the one held
		// in the field.
		player = new ExoPlayer.Builder(this).build();
		playerView.setPlayer(player);

		MediaItem mediaItem = MediaItem.fromUri(videoUrl);
		player.setMediaItem(mediaItem);
		// 监听ExoPlayer状态
		player.addListener(new Player.Listener() {
			@Override
			public void onPlaybackStateChanged(int state) {
				// READY also comes back after a seek following the end, which is why isEnded is
				// cleared here; the duration is known by this state.
				if (state == Player.STATE_READY) {
					isEnded = false;
					tvTotalTime.setText(formatTime(player.getDuration())); // 获取总时长
					// 隐藏封面图
					videoPoster.animate()
							.alpha(0f)
							.setDuration(200) // 设置动画持续时间
							.withEndAction(() -> videoPoster.setVisibility(View.GONE))
							.start();
				}
				if (state == Player.STATE_ENDED) {
                    isEnded = true;
				    showCenterIcon(R.drawable.pause, false);
				}
			}
		});
		// The seek refresh loop is started here, after a player exists, and runs until onDestroy.
		player.prepare();
		player.play();
		handler.post(updateSeekRunnable);
	}

	private void handleError(BuyResult res) {
		// A null result shows the network error text; either way the page closes, since there is
		// nothing to play.
		Toast.makeText(this, res != null ? res.msg : "网络错误", Toast.LENGTH_SHORT).show();
		finish();
	}

	/** ============================ 数据类 ============================ **/
	static class BuyResult {
		int code;
		String msg;
	}

	static class VideoResult {
		int code;
		String msg;
		VideoData data;

		static class VideoData {
			String videoUrlHD;
			String videoUrlSD;
		}
	}

	// 收藏动画
	private void showFavoriteAnimation(boolean isStow) {
		ImageView flyIcon = new ImageView(PlayVideoActivity.this);
		flyIcon.setImageResource(isStow ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
		// 居中显示
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 200);
		params.gravity = Gravity.CENTER;
		flyIcon.setLayoutParams(params);
		// 添加到播放器的父布局
		FrameLayout rootView = (FrameLayout) playerView.getParent();
		rootView.addView(flyIcon);
		// 设置初始缩放（0倍）
		flyIcon.setScaleX(0f);
		flyIcon.setScaleY(0f);
		flyIcon.setAlpha(0f);
		// 缩放从0倍到1倍
		flyIcon.animate()
				.scaleX(1f)
				.scaleY(1f)
				.alpha(1f)
				.setDuration(200)
				.withEndAction(() -> {
					// 缩放从1倍到2倍并渐隐消失
					flyIcon.animate()
							.scaleX(2f)
							.scaleY(2f)
							.alpha(0f)
							.setDuration(400)
							.withEndAction(() -> rootView.removeView(flyIcon))
							.start();
				})
				.start();
	}

	// 返回时间格式，用于进度条
	private String formatTime(long millis) {
		// Minutes are not wrapped into hours: 125000 ms gives 125 s and "2:05", while 3725000 ms
		// gives "62:05".
		int totalSeconds = (int) (millis / 1000);
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		return String.format("%d:%02d", minutes, seconds);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 退到后台时暂停播放，回到前台时继续
		resumePlayback = player != null && player.getPlayWhenReady();
		if (resumePlayback)
			player.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumePlayback)
			player.play();
		// Cleared each time so a later resume without a pause first does not restart playback.
		resumePlayback = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止进度更新和图标任务
		handler.removeCallbacks(updateSeekRunnable);
		iconHandler.removeCallbacksAndMessages(null);
		if (player != null) {
			player.release();
		}
	}
}
