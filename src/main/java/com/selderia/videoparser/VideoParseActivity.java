/*
 * Screen where the user pastes share text, picks one of four parse endpoints, and gets either a
 * playable video or a list of images to download. A click runs parse, which extracts the first
 * http(s) link and calls the endpoint on a background thread. The response goes to
 * handleParseResult on the UI thread, which shows a video, an image list or a text message.
 * Downloads go through DownloadUtil into a folder built by getSaveDirectory, with isDownloading
 * allowing one single or batch download at a time on a shared progress panel. The result flags and
 * current URLs decide what the copy and download buttons act on.
 */
package com.selderia.videoparser;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoParseActivity extends AppCompatActivity implements ImageAdapter.OnImageDownloadListener {

    /**
     * Preferences holding a custom save folder; an empty or absent value makes getSaveDirectory
     * fall back to a fixed folder under public Downloads.
     */
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_SAVE_PATH = "save_path";
    /**
     * Subfolder names appended to the save folder, one for images and one for videos.
     */
    private static final String SUB_IMAGE = "图片保存";
    private static final String SUB_VIDEO = "视频保存";

    // API 接口
    private static final String API_XHS = "https://api.suyanw.cn/api/xhs.php";
    private static final String API_DOUYIN = "https://api.suyanw.cn/api/douyin.php";
    private static final String API_KUAISHOU = "https://api.suyanw.cn/api/kuaishou.php";
    private static final String API_DYKS_TUJI = "https://api.suyanw.cn/api/dykstjjx.php";

    private Toolbar toolbar;
    private EditText et_input_url;

    // 解析按钮
    private Button btn_xhs, btn_dy, btn_ks, btn_dyks_pic;

    // 结果区域
    private VideoView videoView;
    private RecyclerView recyclerImages;
    private Button btn_copy_video;
    private Button btn_download_video;
    private View layoutVideoBtn;

    // 进度相关
    private ProgressBar progressBar;
    private TextView tvProgress;
    private TextView tvSize;
    private TextView tvSpeed;
    private View layoutProgress;

    // 错误提示
    private TextView tvError;

    /**
     * Starts as an empty string rather than null because copyMediaLink and downloadMedia call
     * isEmpty on it.
     */
    private String currentVideoUrl = "";
    /**
     * Null whenever there is no image result; hideAllResults resets it and handleParseResult
     * builds a fresh list.
     */
    private List<String> currentImageUrls;
    /**
     * Set in parse before the request thread starts and cleared on the UI thread, so a second tap
     * while a request runs is ignored.
     */
    private boolean isParsing = false;
    /**
     * One flag shared by single and batch downloads; each path sets it before starting and clears
     * it when it finishes or fails.
     */
    private boolean isDownloading = false;

    // 当前显示模式
    private boolean isVideoResult = false;
    private boolean isImageResult = false;
    /**
     * Last progress dialog opened by parse; onDestroy dismisses it if one was ever shown.
     */
    private ProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_parse);

        // initView must run first, because initTheme styles the buttons and toolbar it looks up.
        initView();
        initTheme();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setTitle("短视频/图集解析");

        et_input_url = findViewById(R.id.et_input_url);

        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        tvSize = findViewById(R.id.tv_size);
        tvSpeed = findViewById(R.id.tv_speed);
        tvError = findViewById(R.id.tv_error);

        recyclerImages = findViewById(R.id.recycler_images);
        videoView = findViewById(R.id.video_view);
        layoutVideoBtn = findViewById(R.id.layout_video_btn);
        layoutProgress = findViewById(R.id.layout_progress);

        recyclerImages.setLayoutManager(new LinearLayoutManager(this));

        // 解析按钮
        btn_xhs = findViewById(R.id.btn_xhs_all);
        btn_dy = findViewById(R.id.btn_dy_all);
        btn_ks = findViewById(R.id.btn_ks);
        btn_dyks_pic = findViewById(R.id.btn_dyks_pic);

        // 结果操作按钮
        btn_copy_video = findViewById(R.id.btn_copy_video);
        btn_download_video = findViewById(R.id.btn_download_video);

        // Each button passes an endpoint and a platform label. The label also selects the branch
        // taken in handleParseResult, so changing it changes how the response is read.
        btn_xhs.setOnClickListener(v -> parse(API_XHS, "小红书"));
        btn_dy.setOnClickListener(v -> parse(API_DOUYIN, "抖音"));
        btn_ks.setOnClickListener(v -> parse(API_KUAISHOU, "快手"));
        btn_dyks_pic.setOnClickListener(v -> parse(API_DYKS_TUJI, "抖音/快手图集"));
        btn_copy_video.setOnClickListener(v -> copyMediaLink());
        btn_download_video.setOnClickListener(v -> downloadMedia());
    }

    /**
     * Runs from onCreate and again on every onResume, so a color changed on another screen applies
     * on return.
     */
    private void initTheme() {
        ThemeManager tm = ThemeManager.getInstance(this);
        int bgColor = tm.getCurrentColor();
        toolbar.setBackgroundColor(bgColor);

        // Only exact white gets black title text; any other color, however light, gets white.
        int textColor = (bgColor == Color.WHITE) ? Color.BLACK : Color.WHITE;
        toolbar.setTitleTextColor(textColor);

        int btnColor = Color.parseColor("#4A90E2");
        Button[] parseBtns = {btn_xhs, btn_dy, btn_ks, btn_dyks_pic};
        for (Button btn : parseBtns) {
            if (btn != null) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                // A 14dp corner radius converted to pixels, e.g. density 3.0 gives 42px.
                float r = getResources().getDisplayMetrics().density * 14;
                shape.setCornerRadius(r);
                shape.setColor(btnColor);
                btn.setBackground(shape);
                // Clearing the tint list keeps a theme tint from recoloring the drawable just set.
                btn.setBackgroundTintList(null);
                btn.setTextColor(Color.WHITE);
            }
        }

        if (btn_copy_video != null) {
            btn_copy_video.setBackgroundTintList(null);
            btn_copy_video.setTextColor(Color.WHITE);
        }
        if (btn_download_video != null) {
            btn_download_video.setBackgroundTintList(null);
            btn_download_video.setTextColor(Color.WHITE);
        }
    }

    /**
     * Checks run in this order: rate limit, a parse already running, empty input, then URL
     * extraction. isParsing is set before the thread starts and cleared on the UI thread on both
     * success and failure, unless the screen has been destroyed by then.
     */
    private void parse(String apiUrl, String platform) {
        if (!ClickGuard.canClick()) {
            Toast.makeText(this, "操作过于频繁", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isParsing) return;

        String inputText = et_input_url.getText().toString().trim();
        if (inputText.isEmpty()) {
            Toast.makeText(this, "请粘贴链接", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = extractUrl(inputText);
        if (url == null) {
            Toast.makeText(this, "未识别到有效链接", Toast.LENGTH_SHORT).show();
            return;
        }

        // Old results, playback and the image adapter are cleared before the new request starts,
        // so a failure shows only the error.
        hideAllResults();
        isParsing = true;

        // Indeterminate, non-cancelable dialog, dismissed in both outcomes below or in onDestroy.
        dlg = ProgressDialog.show(this, "解析中",
                "正在解析" + platform + "链接...", true, false);

        String requestUrl = apiUrl + "?url=";

        new Thread(() -> {
            try {
                String response = HttpUtil.get(requestUrl + URLEncoder.encode(url, "UTF-8"));
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    dlg.dismiss();
                    handleParseResult(response, platform);
                    isParsing = false;
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    dlg.dismiss();
                    tvError.setText("解析失败: " + e.getMessage());
                    tvError.setVisibility(View.VISIBLE);
                    isParsing = false;
                });
            }
        }).start();
    }

    private String extractUrl(String text) {
        Matcher m = Pattern.compile("https?://[^\\s\u4e00-\u9fa5]*").matcher(text);
        return m.find() ? m.group() : null;
    }

    private void handleParseResult(String json, String platform) {
        // 只有快手和抖音/快手图集按 JSON 解析，其余平台直接展示原始结果
        if (!platform.equals("快手") && !platform.equals("抖音/快手图集")) {
            tvError.setText("解析成功\n" + json);
            tvError.setTextColor(Color.parseColor("#333333"));
            tvError.setVisibility(View.VISIBLE);
            return;
        }

        try {
            JSONObject root = new JSONObject(json);
            // A missing code gives -1, so a response without it is reported as a failure, with its
            // msg or a default text.
            int code = root.optInt("code", -1);
            if (code != 200) {
                String msg = root.optString("msg", "解析失败");
                tvError.setText("解析失败: " + msg);
                tvError.setVisibility(View.VISIBLE);
                return;
            }

            JSONObject data = root.optJSONObject("data");
            // A non-empty data.url takes priority over any image list; an empty one falls through
            // to the image check.
            if (data != null && data.has("url")) {
                currentVideoUrl = data.optString("url", "");
                if (!currentVideoUrl.isEmpty()) {
                    showVideoResult(currentVideoUrl);
                    return;
                }
            }

            // The top-level "image" key is tried first and "images" only when "image" is absent or
            // not an array.
            JSONArray imagesArr = root.optJSONArray("image");
            if (imagesArr == null) imagesArr = root.optJSONArray("images");
            if (imagesArr != null && imagesArr.length() > 0) {
                currentImageUrls = new ArrayList<>();
                for (int i = 0; i < imagesArr.length(); i++) {
                    // Empty entries are dropped; an array holding only empty strings falls through
                    // to the no-media message below.
                    String url = imagesArr.optString(i, "");
                    if (!url.isEmpty()) {
                        currentImageUrls.add(url);
                    }
                }
                if (!currentImageUrls.isEmpty()) {
                    showImageResult(currentImageUrls);
                    return;
                }
            }

            tvError.setText("解析成功，但未识别到媒体内容\n" + json);
            tvError.setTextColor(Color.parseColor("#333333"));
            tvError.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Reached when the body is not a JSON object, e.g. an HTML error page, and shows the
            // parser's message.
            tvError.setText("结果解析出错: " + e.getMessage());
            tvError.setVisibility(View.VISIBLE);
        }
    }

    private void showVideoResult(String videoUrl) {
        isVideoResult = true;
        isImageResult = false;
        currentVideoUrl = videoUrl;
        layoutVideoBtn.setVisibility(View.VISIBLE);
        recyclerImages.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);

        // Playback streams straight from the remote URL. The MediaController, anchored to the
        // view, supplies the on-screen controls.
        videoView.setVideoURI(Uri.parse(videoUrl));
        MediaController mc = new MediaController(this);
        mc.setAnchorView(videoView);
        videoView.setMediaController(mc);
        videoView.start();

        btn_copy_video.setText("复制链接");
        btn_download_video.setText("下载视频");
    }

    private void showImageResult(List<String> urls) {
        isVideoResult = false;
        isImageResult = true;
        currentImageUrls = urls;
        // Clearing the video URL keeps copy and download from picking up a link from an earlier
        // result.
        currentVideoUrl = "";
        layoutVideoBtn.setVisibility(View.GONE);
        recyclerImages.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);

        // The activity serves as the adapter's per-image download listener through onDownload, and
        // the lambda hands it the batch download entry point.
        ImageAdapter adapter = new ImageAdapter(this, urls, this, () -> batchDownloadAll());
        recyclerImages.setAdapter(adapter);

        btn_copy_video.setText("复制链接");
        btn_download_video.setText("下载图片");
    }

    private void hideAllResults() {
        layoutVideoBtn.setVisibility(View.GONE);
        recyclerImages.setVisibility(View.GONE);
        tvError.setVisibility(View.GONE);
        // Stops any playing video before a new parse, and setAdapter(null) drops the previous
        // image list from the screen.
        videoView.stopPlayback();
        recyclerImages.setAdapter(null);
        isVideoResult = false;
        isImageResult = false;
        currentVideoUrl = "";
        currentImageUrls = null;
    }

    @Override
    public void onDownload(String url) {
        // Called for a single image from the adapter; it goes through downloadFile, so it is
        // refused while any other download runs.
        String fileName = "image_" + System.currentTimeMillis() + ".jpg";
        downloadFile(url, fileName, SUB_IMAGE);
    }

    private void copyMediaLink() {
        String link = "";
        if (isVideoResult && !currentVideoUrl.isEmpty()) {
            link = currentVideoUrl;
        } else if (isImageResult && currentImageUrls != null && !currentImageUrls.isEmpty()) {
            // For an image result only the first URL is copied.
            link = currentImageUrls.get(0);
        }
        if (link.isEmpty()) {
            Toast.makeText(this, "没有可复制的链接", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("media_url", link));
        Toast.makeText(this, "链接已复制", Toast.LENGTH_SHORT).show();
    }

    private void downloadMedia() {
        if (isVideoResult && !currentVideoUrl.isEmpty()) {
            String fileName = "video_" + System.currentTimeMillis() + ".mp4";
            downloadFile(currentVideoUrl, fileName, SUB_VIDEO);
        } else if (isImageResult && currentImageUrls != null && !currentImageUrls.isEmpty()) {
            String fileName = "image_" + System.currentTimeMillis() + ".jpg";
            // Only the first image is downloaded here; the whole list goes through
            // batchDownloadAll.
            downloadFile(currentImageUrls.get(0), fileName, SUB_IMAGE);
        } else {
            Toast.makeText(this, "没有可下载的媒体", Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadFile(String url, String fileName, String subDir) {
        // Same flag as the batch path, so a single download cannot start during a batch and the
        // reverse.
        if (isDownloading) {
            Toast.makeText(this, "正在下载中...", Toast.LENGTH_SHORT).show();
            return;
        }

        File saveDir = getSaveDirectory(subDir);
        // getSaveDirectory only builds the path, so the folder is created here on demand.
        if (!saveDir.exists()) saveDir.mkdirs();
        File saveFile = new File(saveDir, fileName);

        // The shared panel is reset to zero before the listener starts updating it.
        layoutProgress.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        tvProgress.setText("0%");
        tvSize.setText("0MB / 0MB");
        tvSpeed.setText("0 B/s");

        // Set before the request begins; onSuccess and onFail both clear it and hide the panel.
        isDownloading = true;

        DownloadUtil.getInstance().download(url, saveFile, new DownloadUtil.DownloadListener() {
            @Override
            public void onProgress(int progress, long downloaded, long total, long speed) {
                progressBar.setProgress(progress);
                tvProgress.setText(progress + "%");
                tvSize.setText(DownloadUtil.formatSize(downloaded) + " / " + DownloadUtil.formatSize(total));
                tvSpeed.setText(DownloadUtil.formatSpeed(speed));
            }

            @Override
            public void onSuccess(File file) {
                layoutProgress.setVisibility(View.GONE);
                isDownloading = false;
                Toast.makeText(VideoParseActivity.this, "下载完成：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(String err) {
                layoutProgress.setVisibility(View.GONE);
                isDownloading = false;
                Toast.makeText(VideoParseActivity.this, "下载失败：" + err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //批量下载所有图片
    private void batchDownloadAll() {
        // Does nothing with one image or none, leaving a single image to the normal download path.
        if (currentImageUrls == null || currentImageUrls.size() <= 1) return;
        if (isDownloading) {
            Toast.makeText(this, "正在下载中...", Toast.LENGTH_SHORT).show();
            return;
        }

        // The batch works on its own copy, independent of later changes to currentImageUrls.
        final List<String> urls = new ArrayList<>(currentImageUrls);
        final int total = urls.size();
        // A one-element array lets the anonymous listeners advance the index they share across the
        // chain.
        final int[] current = {0};

        layoutProgress.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        tvProgress.setText("0/" + total);
        tvSize.setText("准备下载...");
        tvSpeed.setText("");
        isDownloading = true;

        downloadNext(urls, total, current);
    }

    private void downloadNext(List<String> urls, int total, int[] current) {
        // Ends the chain once every index has been tried, clearing the flag and hiding the panel.
        // The completion toast shows even if some images failed.
        if (current[0] >= total) {
            layoutProgress.setVisibility(View.GONE);
            isDownloading = false;
            Toast.makeText(this, "全部下载完成", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = urls.get(current[0]);
        // The index in the name keeps files distinct even when two downloads start in the same
        // millisecond.
        String fileName = "image_batch_" + System.currentTimeMillis() + "_" + current[0] + ".jpg";
        File saveDir = getSaveDirectory(SUB_IMAGE);
        if (!saveDir.exists()) saveDir.mkdirs();
        File saveFile = new File(saveDir, fileName);

        DownloadUtil.getInstance().download(url, saveFile, new DownloadUtil.DownloadListener() {
            @Override
            public void onProgress(int progress, long downloaded, long totalSize, long speed) {
                // Finished files count 100 each and the current one adds its percent, e.g. four
                // images with the third at 50% give (2*100+50)/4 = 62.
                int overall = (current[0] * 100 + progress) / total;
                progressBar.setProgress(overall);
                tvProgress.setText((current[0] + 1) + "/" + total + "  " + progress + "%");
                tvSize.setText(DownloadUtil.formatSize(downloaded) + " / " + DownloadUtil.formatSize(totalSize));
                tvSpeed.setText(DownloadUtil.formatSpeed(speed));
            }

            @Override
            public void onSuccess(File file) {
                current[0]++;
                downloadNext(urls, total, current);
            }

            @Override
            public void onFail(String err) {
                // A failure is reported and skipped, and the chain moves on to the next image
                // instead of stopping.
                Toast.makeText(VideoParseActivity.this, "第" + (current[0] + 1) + "张下载失败：" + err, Toast.LENGTH_SHORT).show();
                current[0]++;
                downloadNext(urls, total, current);
            }
        });
    }

    private File getSaveDirectory(String subDir) {
        String customPath = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_SAVE_PATH, "");
        File base;
        // A non-empty saved path is used as-is; otherwise the base is a fixed folder under the
        // public Downloads directory.
        if (!customPath.isEmpty()) {
            base = new File(customPath);
        } else {
            base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "全能解析保存");
        }
        // A null or empty subDir returns the base folder itself.
        if (subDir != null && !subDir.isEmpty()) {
            base = new File(base, subDir);
        }
        return base;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored theme color each time the screen comes back to the front.
        initTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A parse still running would otherwise leave its dialog on the destroyed screen.
        if (dlg != null) dlg.dismiss();
    }
}
