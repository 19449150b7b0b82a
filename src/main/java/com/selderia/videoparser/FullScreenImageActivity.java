/*
 * Shows the image whose address arrives in the intent, loaded by Glide, and saves it on demand
 * through DownloadUtil. The target folder is a stored custom path or a folder in the public
 * Downloads directory, plus a sub-folder taken from the intent. While a download runs, a panel
 * shows percentage, sizes and speed from the listener callbacks, and isDownloading refuses a
 * second start until onSuccess or onFail clears it.
 */
package com.selderia.videoparser;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import java.io.File;

public class FullScreenImageActivity extends AppCompatActivity {

    /**
     * Intent extra keys; callers such as DonateActivity pass the image address and sub-folder name
     * under them.
     */
    public static final String EXTRA_IMAGE_URL = "image_url";
    public static final String EXTRA_SUB_FOLDER = "sub_folder";
    private static final String PREFS_NAME = "app_settings";
    /**
     * Preference holding a custom save directory; this class only reads it, and an empty value
     * selects the default directory.
     */
    private static final String KEY_SAVE_PATH = "save_path";

    private ImageView ivFullImage;
    private Button btnDownload;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private TextView tvProgress, tvSize, tvSpeed;
    private View layoutProgress;

    private String imageUrl;
    /**
     * Used when the sub-folder extra is missing or empty.
     */
    private String subFolder = "图片保存";
    private boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        toolbar = findViewById(R.id.toolbar);
        ivFullImage = findViewById(R.id.iv_full_image);
        btnDownload = findViewById(R.id.btn_download);
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        tvSize = findViewById(R.id.tv_size);
        tvSpeed = findViewById(R.id.tv_speed);
        layoutProgress = findViewById(R.id.layout_progress);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        String sub = getIntent().getStringExtra(EXTRA_SUB_FOLDER);
        if (sub != null && !sub.isEmpty()) subFolder = sub;

        // The return is needed because finish does not stop onCreate; without it, Glide and the
        // button would be set up with no address.
        if (imageUrl == null || imageUrl.isEmpty()) {
            Toast.makeText(this, "图片地址无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A gallery icon shows while the image loads, and an alert icon if loading fails.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_dialog_alert)
                .into(ivFullImage);

        btnDownload.setOnClickListener(v -> downloadImage());

        initTheme();
    }

    private void initTheme() {
        // A fixed translucent black, where the other screens take ThemeManager's colour.
        toolbar.setBackgroundColor(Color.parseColor("#AA000000"));
        toolbar.setTitleTextColor(Color.WHITE);
    }

    private void downloadImage() {
        if (isDownloading) {
            Toast.makeText(this, "正在下载中...", Toast.LENGTH_SHORT).show();
            return;
        }

        File saveDir = getSaveDirectory(subFolder);
        // mkdirs also creates any missing parent folders.
        if (!saveDir.exists()) saveDir.mkdirs();

        // A millisecond timestamp keeps repeated saves from overwriting each other; the name
        // always ends in .jpg, whatever the server sends.
        String fileName = "image_" + System.currentTimeMillis() + ".jpg";
        File saveFile = new File(saveDir, fileName);

        layoutProgress.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        tvProgress.setText("0%");
        tvSize.setText("准备中...");
        tvSpeed.setText("0 B/s");
        // Set before the download starts, so a second tap in the meantime gets the toast above.
        isDownloading = true;

        DownloadUtil.getInstance().download(imageUrl, saveFile, new DownloadUtil.DownloadListener() {
            @Override
            public void onProgress(int progress, long downloaded, long total, long speed) {
                // With an unknown length the bar is left as it is and the percentage label shows
                // bytes so far; the size line then reads, for example, 1.5KB over the unknown-size
                // label.
                if (total > 0) {
                    progressBar.setProgress(progress);
                    tvProgress.setText(progress + "%");
                } else {
                    tvProgress.setText(DownloadUtil.formatSize(downloaded));
                }
                tvSize.setText(DownloadUtil.formatSize(downloaded) + " / " + DownloadUtil.formatSize(total));
                tvSpeed.setText(DownloadUtil.formatSpeed(speed));
            }

            @Override
            public void onSuccess(File file) {
                layoutProgress.setVisibility(View.GONE);
                // Cleared on both outcomes, so another download can start.
                isDownloading = false;
                Toast.makeText(FullScreenImageActivity.this,
                        "下载完成：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(String error) {
                layoutProgress.setVisibility(View.GONE);
                isDownloading = false;
                Toast.makeText(FullScreenImageActivity.this, "下载失败：" + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A non-empty custom path wins over the fixed app folder inside the public Downloads
     * directory; a non-empty sub-folder is then appended, and an empty one leaves the base
     * directory as the result.
     */
    private File getSaveDirectory(String subFolder) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String customPath = sp.getString(KEY_SAVE_PATH, "");
        File baseDir;
        if (!customPath.isEmpty()) {
            baseDir = new File(customPath);
        } else {
            baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "全能解析保存");
        }
        if (subFolder != null && !subFolder.isEmpty()) {
            return new File(baseDir, subFolder);
        }
        return baseDir;
    }
}
