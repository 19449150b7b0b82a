/*
 * Downloads a URL into a file on a new thread per call, through one shared OkHttpClient that
 * follows redirects. The body is copied in 8 KB chunks; after each chunk the percentage, bytes so
 * far, total and a speed are posted to the main thread, followed by onSuccess or onFail. The
 * listener must be non-null, since the post helpers call it without a check.
 */
package com.selderia.videoparser;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    /**
     * Created on the first getInstance call, then reused, so every download shares one client.
     */
    private static DownloadUtil instance;
    private final OkHttpClient client;
    private final Handler handler;

    private DownloadUtil() {
        client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        // Bound to the main looper, so every listener callback runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public interface DownloadListener {
        void onProgress(int progress, long downloaded, long total, long speed);
        void onSuccess(File file);
        void onFail(String error);
    }

    public void download(String url, File saveFile, DownloadListener listener) {
        new Thread(() -> {
            Response response = null;
            FileOutputStream fos = null;
            try {
                Request request = new Request.Builder().url(url).build();
                response = client.newCall(request).execute();

                // Fails on a non-2xx status or missing body before the target file is opened, so
                // no file is created. The finally below closes the response.
                if (!response.isSuccessful() || response.body() == null) {
                    postError(listener, "服务器错误");
                    return;
                }

                InputStream is = response.body().byteStream();
                // Is -1 when the server sends no length; progress then stays 0, and the last-chunk
                // test below never matches.
                long total = response.body().contentLength();
                fos = new FileOutputStream(saveFile);

                byte[] buffer = new byte[8192];
                int len;
                long downloaded = 0;
                long lastTime = System.currentTimeMillis();
                long startTime = lastTime;
                long lastDownloaded = 0;

                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    downloaded += len;

                    // Multiplies in long before dividing: 4096 of 16384 bytes gives 409600 / 16384
                    // = 25.
                    int progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    long now = System.currentTimeMillis();
                    long timeDelta = now - lastTime;

                    // Speed over the last interval at most every 200 ms (or on the last chunk), else the overall average
                    long speed;
                    if (timeDelta >= 200 || downloaded == total) {
                        if (timeDelta > 0) {
                            // For example, 51200 bytes in a 250 ms window gives 51200 * 1000 / 250
                            // = 204800 B/s.
                            speed = (downloaded - lastDownloaded) * 1000 / timeDelta;
                        } else {
                            // Reached only when the last chunk arrives in the same millisecond as
                            // the previous window reset.
                            long totalTime = now - startTime;
                            speed = totalTime > 0 ? downloaded * 1000 / totalTime : 0;
                        }
                        lastTime = now;
                        lastDownloaded = downloaded;
                    } else {
                        long totalTime = now - startTime;
                        speed = totalTime > 0 ? downloaded * 1000 / totalTime : 0;
                    }

                    // Posted for every chunk, not only when the speed window resets.
                    postProgress(listener, progress, downloaded, total, speed);
                }

                fos.flush();
                fos.close();
                is.close();
                // Posted only after both streams are closed, so the file is complete when the
                // listener receives it.
                postSuccess(listener, saveFile);

            } catch (Exception e) {
                // A file opened before the failure holds only part of the download, so it is removed.
                if (fos != null) saveFile.delete();
                // The message may be null and is passed on as it is.
                postError(listener, e.getMessage());
            } finally {
                try {
                    // Closing an already closed FileOutputStream has no effect, so this also runs
                    // after the normal close.
                    if (fos != null) fos.close();
                } catch (Exception ignored) {}
                if (response != null) response.close();
            }
        }).start();
    }

    private void postProgress(DownloadListener listener, int p, long d, long t, long s) {
        handler.post(() -> listener.onProgress(p, d, t, s));
    }

    private void postSuccess(DownloadListener listener, File f) {
        handler.post(() -> listener.onSuccess(f));
    }

    private void postError(DownloadListener listener, String e) {
        handler.post(() -> listener.onFail(e));
    }

    /**
     * 1536 bytes gives "1.5KB" and 2621440 gives "2.5MB"; zero, or the -1 unknown length, gives
     * the unknown-size label.
     */
    public static String formatSize(long bytes) {
        if (bytes <= 0) return "未知大小";
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024f);
        return String.format("%.1fMB", bytes / (1024f * 1024f));
    }

    /**
     * 204800 gives "200.0 KB/s"; zero or a negative value gives "0 B/s".
     */
    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond <= 0) return "0 B/s";
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        if (bytesPerSecond < 1024 * 1024) return String.format("%.1f KB/s", bytesPerSecond / 1024f);
        return String.format("%.1f MB/s", bytesPerSecond / (1024f * 1024f));
    }
}
