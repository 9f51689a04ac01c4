/*
 * Shows a dialog anchored to the bottom of the screen that cannot be dismissed by back or outside
 * taps. It then downloads each URL in order on a background thread with OkHttp, streams the bytes
 * into Pictures/19m and asks the media scanner to index each saved file. The close and pause
 * buttons reach the worker only through the volatile isPaused and isCanceled flags. Every view
 * update is posted back with runOnUiThread. The flags are never reset, so calling show again on an
 * instance that was cancelled returns from the loop before the first URL.
 */
package com.zenravik.a19m.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zenravik.a19m.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageDownloadDialogUtils {

    private final Activity activity;
    private final List<String> imageUrls;
    /**
     * Written by UI click listeners and read by the worker thread; volatile makes each write
     * visible to the worker without locking.
     */
    private volatile boolean isPaused = false;
    private volatile boolean isCanceled = false;

    public ImageDownloadDialogUtils(Activity activity, List<String> imageUrls) {
        this.activity = activity;
        this.imageUrls = imageUrls;
    }

    public void show() {
        // 使用自定义 Dialog
        Dialog dialog = new Dialog(activity, R.style.MyDownloadDialog);
        dialog.setContentView(R.layout.dialog_download);
        // With back and outside taps disabled, the close button is the only way to set isCanceled
        // while downloading.
        dialog.setCancelable(false);

        // 设置 Dialog 宽高和位置，底部显示
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        TextView tvProgress = dialog.findViewById(R.id.tvProgress);
        TextView btnPause = dialog.findViewById(R.id.btnPause);
        TextView btnOpen = dialog.findViewById(R.id.btnOpen);
        ImageView btnClose = dialog.findViewById(R.id.btnClose);

        // Stays hidden until the worker finishes; the finishing code sets its label and click
        // action.
        btnOpen.setVisibility(View.GONE);

        // 关闭按钮（×）
        btnClose.setOnClickListener(v -> {
            // The worker sees this only between URLs or between chunks, so a blocking execute or
            // read finishes before the worker stops.
            isCanceled = true;
            dialog.dismiss();
        });

        // 暂停/继续
        btnPause.setOnClickListener(v -> {
            // Only the flag and the label change here; the worker notices at its next chunk and
            // sleeps there, keeping the connection open.
            if (isPaused) {
                isPaused = false;
                btnPause.setText("暂停");
            } else {
                isPaused = true;
                btnPause.setText("继续");
            }
        });

        dialog.show();
        // The worker keeps references to the activity and the views; its UI lambdas at the end
        // check isFinishing and isDestroyed before touching them.
        new Thread(() -> downloadAllImages(progressBar, tvProgress, btnOpen, dialog)).start();
    }

    private void downloadAllImages(@NonNull ProgressBar progressBar, @NonNull TextView tvProgress, @NonNull TextView btnOpen, @NonNull Dialog dialog) {
        OkHttpClient client = new OkHttpClient();

        // 统一使用公共图片目录
        File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "19m");
        if (!downloadDir.exists()) {
            boolean ignored = downloadDir.mkdirs();
        }

        // Images saved whole; with none, the batch has failed.
        int savedCount = 0;
        try {
            for (int i = 0; i < imageUrls.size(); i++) {
                // Checked once per URL, before its request starts.
                if (isCanceled) return;

                String imageUrl = imageUrls.get(i);
                // This call sits outside the inner try, so an IllegalArgumentException from url()
                // for a malformed URL reaches the outer catch and ends the whole batch instead of
                // skipping one image.
                Request request = new Request.Builder().url(imageUrl).build();
                Response response = null;
                try {
                    // execute blocks this thread until the response headers arrive; a network
                    // failure throws into the catch below and the loop moves on to the next URL.
                    response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body == null) {
                            activity.runOnUiThread(() -> tvProgress.setText("下载失败（无数据）"));
                            // continue still passes through the finally, which closes the
                            // response.
                            continue;
                        }

                        // 获取文件总大小（字节），-1 表示未知
                        long contentLength = body.contentLength();

                        InputStream is = body.byteStream();
                        // The timestamp plus the index keeps names distinct within a batch even in
                        // the same millisecond; the extension is always .jpg whatever the response
                        // type is.
                        File imageFile = new File(downloadDir, "IMG_" + System.currentTimeMillis() + "_" + i + ".jpg");
                        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                            byte[] buffer = new byte[8192];
                            // contentLength is -1 when the length is unknown; treating 0 as
                            // unknown as well keeps the percentage calculation from dividing by
                            // zero.
                            boolean isIndeterminate = (contentLength <= 0);

                            // 设置初始进度条模式（安全地在 UI 线程执行）
                            if (!isIndeterminate) {
                                activity.runOnUiThread(() -> {
                                    progressBar.setIndeterminate(false);
                                    progressBar.setMax(100);
                                });
                            } else {
                                activity.runOnUiThread(() -> progressBar.setIndeterminate(true));
                            }

                            long totalBytesRead = 0;
                            int bytesRead;
                            long lastUpdateTime = 0;
                            final long UPDATE_INTERVAL = 200; // ms，减少 UI 更新频率 (可选优化)

                            while ((bytesRead = is.read(buffer)) != -1) {
                                // Cancelling in the middle of a file deletes the partial file, so
                                // no truncated image is left and none is scanned.
                                if (isCanceled) {
                                    try {
                                        is.close();
                                    } catch (Exception ignored) {
                                    }
                                    fos.close();
                                    //noinspection ResultOfMethodCallIgnored
                                    imageFile.delete();
                                    if (response != null) response.close();
                                    return;
                                }

                                // Keeps the stream open while paused and polls every 200 ms; a cancel
                                // ends the wait, and the next chunk's check deletes the partial file.
                                while (isPaused) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException ignored) {
                                    }
                                    // After break, the chunk already in the buffer is still
                                    // written; the deletion happens at the cancel check on the
                                    // next read.
                                    if (isCanceled) break;
                                }

                                fos.write(buffer, 0, bytesRead);
                                totalBytesRead += bytesRead;

                                // 节流更新 UI
                                long currentTime = System.currentTimeMillis();
                                // lastUpdateTime starts at 0, so the first chunk always posts an
                                // update. After that at most one post goes out every 200 ms, so a
                                // file's bar can stop below 100 until the finishing code sets it.
                                if (currentTime - lastUpdateTime > UPDATE_INTERVAL) {
                                    final long downloaded = totalBytesRead;
                                    final int currentIndex = i;
                                    // 在 lambda 中再次检查 activity 状态
                                    activity.runOnUiThread(() -> {
                                        // 如果 activity 已销毁，直接 return（不更新 UI）
                                        if (activity.isFinishing() || activity.isDestroyed()) {
                                            return;
                                        }

                                        if (!isIndeterminate) {
                                            // The multiply happens before the divide so integer
                                            // division keeps precision. For example, 3,000,000 of
                                            // 12,000,000 bytes gives 300,000,000 / 12,000,000 =
                                            // 25.
                                            int progress = (int) ((downloaded * 100) / contentLength);
                                            progressBar.setProgress(progress);
                                            tvProgress.setText("正在下载 " + (currentIndex + 1) + "/" + imageUrls.size());
                                        } else {
                                            tvProgress.setText("正在下载 " + (currentIndex + 1) + "/" + imageUrls.size()
                                                    + " (" + (downloaded / 1024) + " KB)");
                                        }
                                    });
                                    lastUpdateTime = currentTime;
                                }
                            }

                            try {
                                is.close();
                            } catch (Exception ignored) {
                            }
                            // 更新相册
                            MediaScannerConnection.scanFile(activity,
                                    new String[]{imageFile.getAbsolutePath()},
                                    null,
                                    (path, uri) -> {});
                            // Counted only after the whole stream was written without an
                            // exception.
                            savedCount++;
                        } catch (Exception e) {
                            // 写入文件出错：关闭输入流，删除半成品文件，并把错误信息显示在进度文本上
                            try {
                                is.close();
                            } catch (Exception ignored) {
                            }
                            if (imageFile.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                imageFile.delete();
                            }
                            final String msg = "保存失败：" + e.getMessage();
                            activity.runOnUiThread(() -> tvProgress.setText(msg));
                            // 下载当前图片失败，继续下一张（不中断整体过程）
                        }
                    } else {
                        // HTTP 请求未成功
                        final String errMsg = "下载失败: " + imageUrl;
                        // Non-2xx status: the URL is shown and the loop goes on to the next image.
                        activity.runOnUiThread(() -> tvProgress.setText(errMsg));
                    }
                } catch (Exception e) {
                    final String errMsg = "下载异常：" + e.getMessage();
                    activity.runOnUiThread(() -> tvProgress.setText(errMsg));
                } finally {
                    // Runs for every outcome of this URL, including continue and exceptions, so
                    // each response body is released.
                    if (response != null) response.close();
                }
            }

            // 下载完成：确保 Activity 没被销毁
            final int saved = savedCount;
            activity.runOnUiThread(() -> {
                // Runs after the loop even when some images failed. Errors for single images are
                // overwritten by later progress text. When none was saved, the last error stays and
                // only a close button is offered.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (saved == 0) {
                    btnOpen.setVisibility(View.VISIBLE);
                    btnOpen.setText("关闭");
                    btnOpen.setOnClickListener(v -> dialog.dismiss());
                    return;
                }
                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                tvProgress.setText("全部图片下载完成");
                btnOpen.setVisibility(View.VISIBLE);
                btnOpen.setText("查看");

                //跳转到系统文件管理器并定位到下载目录
                btnOpen.setOnClickListener(v -> {
                    try {
                        // 使用 Android 的系统文件选择器直接打开目标目录
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // 设置初始目录为图片保存目录 Pictures/19m
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:Pictures%2F19m"));
                        activity.startActivity(intent);
                        dialog.dismiss(); // 可选：关闭下载窗口
                    } catch (Exception e) {
                        // 兜底：如果打开失败，提示用户手动查询
                        Toast.makeText(activity, "无法打开文件管理器", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        } catch (Throwable e) {
            // 整体下载中断：显示错误并提供关闭按钮
            e.printStackTrace();
            activity.runOnUiThread(() -> {
                // Reached for Errors, or for exceptions thrown outside the per-URL try. It
                // replaces the progress text with the message and offers only a close button.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                tvProgress.setText("下载失败：" + e.getMessage());
                btnOpen.setVisibility(View.VISIBLE);
                btnOpen.setText("关闭");
                btnOpen.setOnClickListener(v -> dialog.dismiss());
            });
        }
    }
}
