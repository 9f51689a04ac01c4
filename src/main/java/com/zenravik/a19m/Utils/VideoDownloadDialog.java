/*
 * Downloads a video from a URL into the public Downloads folder on a background thread, while a
 * bottom-anchored dialog shows progress. The pause and close buttons run on the UI thread and only
 * flip two volatile flags. The worker thread polls those flags between chunks and posts every view
 * change back through runOnUiThread. On success the hidden button becomes a link to the system
 * folder picker. On failure the partial file is deleted and the same button becomes a close
 * button.
 */
package com.zenravik.a19m.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenravik.a19m.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoDownloadDialog {
    private final Activity activity;
    private final String videoUrl;
    /**
     * Written by the button handlers on the UI thread and read by the download thread between
     * chunks; volatile makes each write visible to the worker without any locking.
     */
    private volatile boolean isPaused = false;
    private volatile boolean isCanceled = false;

    public VideoDownloadDialog(Activity activity, String videoUrl) {
        this.activity = activity;
        this.videoUrl = videoUrl;
    }

    public void show() {
        Dialog dialog = new Dialog(activity, R.style.MyDownloadDialog);
        dialog.setContentView(R.layout.dialog_download);
        // Back presses and outside taps do not dismiss the dialog, so it closes only through its
        // buttons, and only the close button also raises the cancel flag.
        dialog.setCancelable(false);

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

        // Kept hidden until the worker finishes, when it turns into either the view action or a
        // close button.
        btnOpen.setVisibility(View.GONE);

        // Closing only sets the flag; the worker notices it after its next read, then closes the
        // streams and deletes the partial file itself.
        btnClose.setOnClickListener(v -> {
            isCanceled = true;
            dialog.dismiss();
        });

        // Toggles the pause flag and swaps the button's label and color; while paused the stream
        // stays open but nothing is written.
        btnPause.setOnClickListener(v -> {
            if (isPaused) {
                isPaused = false;
                btnPause.setText("暂停");
                btnPause.setTextColor(Color.parseColor("#cecece"));
            } else {
                isPaused = true;
                btnPause.setText("继续");
                btnPause.setTextColor(Color.BLACK);
            }
        });

        dialog.show();

        // Blocking network and file I/O must stay off the main thread, so every view access below
        // is wrapped in runOnUiThread.
        new Thread(() -> {
            // Kept outside the try so that a failure partway closes them and removes the partial file.
            Response response = null;
            File file = null;
            FileOutputStream fos = null;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(videoUrl).build();
                response = client.newCall(request).execute();

                // A non-2xx status jumps to the catch block, which shows this message in the
                // dialog.
                if (!response.isSuccessful()) throw new IOException("下载失败");

                // contentLength is -1 when the server sends no length; the progress update checks
                // for that case.
                long total = response.body().contentLength();
                InputStream inputStream = response.body().byteStream();

                // The millisecond timestamp keeps each download under a distinct name.
                String fileName = "video_" + System.currentTimeMillis() + ".mp4";
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                fos = new FileOutputStream(file);

                // Each 8 KB chunk posts one UI update, so the buffer size sets how often the
                // progress redraws.
                byte[] buffer = new byte[8192];
                int len;
                long downloaded = 0;

                while ((len = inputStream.read(buffer)) != -1) {
                    if (isCanceled) {
                        inputStream.close();
                        fos.close();
                        file.delete();
                        activity.runOnUiThread(() -> Toast.makeText(activity, "下载已取消", Toast.LENGTH_SHORT).show());
                        return;
                    }

                    // Wait while paused; a cancel ends the wait
                    while (isPaused) {
                        // Polls every 200 ms; an interrupt here raises InterruptedException, which
                        // the catch block reports as a failed download.
                        Thread.sleep(200);
                        if (isCanceled) {
                            break;
                        }
                    }

                    fos.write(buffer, 0, len);
                    downloaded += len;
                    // The lambda needs an effectively final copy, because downloaded keeps
                    // changing in the loop.
                    long finalDownloaded = downloaded;
                    activity.runOnUiThread(() -> {
                        // For example, 5 MB of 20 MB gives 5242880 * 100 / 20971520 = 25 percent.
                        // An unknown length (-1) shows a spinner and the downloaded size only.
                        if (total > 0) progressBar.setProgress((int) (finalDownloaded * 100 / total));
                        else progressBar.setIndeterminate(true);
                        tvProgress.setText(String.format("正在下载 请勿关闭 已下载 %.2fMB", finalDownloaded / 1024f / 1024f)
                                + (total > 0 ? String.format(" / %.2fMB", total / 1024f / 1024f) : ""));
                    });
                }

                // Flushing and closing happen before success is reported, so the file is complete
                // when the button appears.
                fos.flush();
                fos.close();
                inputStream.close();

                activity.runOnUiThread(() -> {
                    tvProgress.setText("下载完成: " + fileName);
                    btnOpen.setVisibility(View.VISIBLE);
                    btnOpen.setText("查看");
                    btnOpen.setOnClickListener(v -> {
                        try {
                            // Opens the system folder picker with an initial location hint; the
                            // picker is started without waiting for a result.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                    Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"));
                            activity.startActivity(intent);
                            dialog.dismiss();
                        } catch (Exception e) {
                            Toast.makeText(activity, "无法打开文件管理器", Toast.LENGTH_SHORT).show();
                        }
                    });
                });

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                // Removes the partial file so that a failed download leaves nothing behind.
                if (file != null) file.delete();
                activity.runOnUiThread(() -> {
                    tvProgress.setText("下载失败: " + e.getMessage());
                    btnOpen.setText("关闭");
                    btnOpen.setVisibility(View.VISIBLE);
                    btnOpen.setOnClickListener(v -> dialog.dismiss());
                });
            } finally {
                // Runs on every exit path, including the early cancel return, so the HTTP response
                // is always released.
                if (response != null) response.close();
            }
        }).start();
    }
}
