/*
 * Takes a pasted share link and an optional password, sends them as query parameters to one of
 * five parse endpoints on a background thread, and shows the returned file name, size and time in
 * a card. A successful parse stores the download URL and file name in fields that the download
 * button later reads, so a download needs a prior parse. Downloading writes into a folder taken
 * from saved preferences or the public Downloads folder, and reports progress through a listener.
 * The toolbar color comes from ThemeManager and is applied again on each resume.
 */
package com.selderia.videoparser;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.io.File;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NetDiskActivity extends AppCompatActivity {

    // API地址
    private static final String API_CT = "https://api.suyanw.cn/api/chengtongwp_jiexi.php";      // 城通网盘
    private static final String API_LZ = "https://api.suyanw.cn/api/lanzou.php";                 // 蓝奏云直接解析
    private static final String API_LZY = "https://api.suyanw.cn/api/lzy.php";                    // 蓝奏云解析
    private static final String API_123 = "https://api.suyanw.cn/api/123pan.php";                  // 123云盘
    private static final String API_FJ = "https://api.suyanw.cn/api/feijipan.php";                 // 小飞机

    // 控件
    private Toolbar toolbar;
    private EditText etUrl, etPassword;
    private TextView tvStatus, tvFileName, tvFileSize, tvFileTime;
    private Button btnDownload;
    private CardView cardFileInfo;

    // 进度相关控件
    private ProgressBar progressBar;
    private TextView tvProgress, tvSize, tvSpeed;
    private View layoutProgress;

    /**
     * Set by handleParseResult and cleared by hideFileInfo at the start of each parse; while it is
     * empty, downloadFile refuses to start.
     */
    private String currentDownloadUrl = "";
    /**
     * Only its extension is used when saving, because the saved name is built from the current
     * time.
     */
    private String currentFileName = "file";
    /**
     * Set true just before a download starts and back to false in onSuccess or onFail, which
     * blocks a second download in between.
     */
    private boolean isDownloading = false;
    /**
     * Kept in a field so the response callbacks and onDestroy can dismiss the dialog that
     * parseNetDisk shows.
     */
    private ProgressDialog loadingDialog;

    /**
     * Preferences file and key where a custom save path may be stored; getSaveDirectory reads
     * them.
     */
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_SAVE_PATH = "save_path";
    private static final String SUB_FILE = "文件保存";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netdisk);

        // initView must run before initTheme, because initTheme reads the toolbar field that
        // initView assigns.
        initView();
        initTheme();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> finish());

        etUrl = findViewById(R.id.et_netdisk_url);
        etPassword = findViewById(R.id.et_password);
        tvStatus = findViewById(R.id.tv_parse_status);
        tvFileName = findViewById(R.id.tv_file_name);
        tvFileSize = findViewById(R.id.tv_file_size);
        tvFileTime = findViewById(R.id.tv_file_time);
        cardFileInfo = findViewById(R.id.card_file_info);
        btnDownload = findViewById(R.id.btn_download_file);

        // 初始化进度控件
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        tvSize = findViewById(R.id.tv_size);
        tvSpeed = findViewById(R.id.tv_speed);
        layoutProgress = findViewById(R.id.layout_progress);

        Button btnCt = findViewById(R.id.btn_ct_parse);
        Button btnLz = findViewById(R.id.btn_lz_parse);
        Button btn123 = findViewById(R.id.btn_123_parse);
        Button btnFj = findViewById(R.id.btn_fj_parse);
        Button btnLzy = findViewById(R.id.btn_lzy_parse);

        // Each button passes its endpoint and a display name. The name also picks the password
        // parameters in parseNetDisk and the response layout in handleParseResult, so these
        // strings must match those checks exactly.
        btnCt.setOnClickListener(v -> parseNetDisk(API_CT, "城通网盘", true));
        btnLz.setOnClickListener(v -> parseNetDisk(API_LZ, "蓝奏云直接解析", true));
        btn123.setOnClickListener(v -> parseNetDisk(API_123, "123云盘", true));
        btnFj.setOnClickListener(v -> parseNetDisk(API_FJ, "小飞机网盘", true));
        btnLzy.setOnClickListener(v -> parseNetDisk(API_LZY, "蓝奏云解析", true));

        btnDownload.setOnClickListener(v -> downloadFile());
    }

    private void initTheme() {
        int currentColor = ThemeManager.getInstance(this).getCurrentColor();
        toolbar.setBackgroundColor(currentColor);
        // Only exact white gets black title text; every other color, even a light one, gets white.
        int textColor = (currentColor == Color.WHITE) ? Color.BLACK : Color.WHITE;
        toolbar.setTitleTextColor(textColor);
    }

    /**
     * Checks the click rate, takes the first link out of the pasted text, builds the GET URL and
     * fetches it off the main thread, then hands the body to handleParseResult back on the UI
     * thread.
     */
    private void parseNetDisk(String apiUrl, String typeName, boolean isSupportCode) {
        if (!ClickGuard.canClick()) {
            Toast.makeText(this, "操作过于频繁", Toast.LENGTH_SHORT).show();
            return;
        }

        String inputUrl = etUrl.getText().toString().trim();
        if (inputUrl.isEmpty()) {
            Toast.makeText(this, "请粘贴网盘分享链接", Toast.LENGTH_SHORT).show();
            return;
        }

        String cleanUrl = extractUrl(inputUrl);
        if (cleanUrl == null) {
            Toast.makeText(this, "未识别到有效链接", Toast.LENGTH_SHORT).show();
            return;
        }

        // Clearing the old download URL first means a failed parse cannot leave the previous file
        // downloadable.
        hideFileInfo();
        tvStatus.setText("正在解析" + typeName + "...");
        // The dialog cannot be cancelled. Every exit path below dismisses it: encoding failure,
        // response and request error, or onDestroy if the screen goes first.
        loadingDialog = ProgressDialog.show(this, "解析中", "请稍候...", true, false);

        StringBuilder requestUrl = new StringBuilder(apiUrl);
        try {
            requestUrl.append("?url=").append(URLEncoder.encode(cleanUrl, "UTF-8"));

            // Parameter names differ per service: the API_CT type gets pwd, the API_FJ type gets
            // the same value as pwd, password and key, and every other type gets password. Values
            // are form-encoded, so a password "a b" is sent as "a+b".
            if (isSupportCode) {
                String pwd = etPassword.getText().toString().trim();
                if (!pwd.isEmpty()) {
                    if (typeName.equals("城通网盘")) {
                        requestUrl.append("&pwd=").append(URLEncoder.encode(pwd, "UTF-8"));
                    }
                    else if (typeName.equals("小飞机网盘")) {
                        requestUrl.append("&pwd=").append(URLEncoder.encode(pwd, "UTF-8"));
                        requestUrl.append("&password=").append(URLEncoder.encode(pwd, "UTF-8"));
                        requestUrl.append("&key=").append(URLEncoder.encode(pwd, "UTF-8"));
                    }
                    else {
                        requestUrl.append("&password=").append(URLEncoder.encode(pwd, "UTF-8"));
                    }
                }
            }
        } catch (Exception e) {
            // The dialog is dismissed here so that it does not stay up when building the URL
            // throws.
            loadingDialog.dismiss();
            tvStatus.setText("链接编码失败");
            return;
        }

        new Thread(() -> {
            try {
                String response = HttpUtil.get(requestUrl.toString());
                runOnUiThread(() -> {
                    // The screen may be destroyed while the request runs; onDestroy has already
                    // dismissed the dialog by then, so the callback does nothing.
                    if (isDestroyed()) return;
                    loadingDialog.dismiss();
                    handleParseResult(response, typeName);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    loadingDialog.dismiss();
                    tvStatus.setText("解析失败: " + e.getMessage());
                });
            }
        }).start();
    }

    private String extractUrl(String shareText) {
        Pattern pattern = Pattern.compile("https?://[^\\s\u4e00-\u9fa5]*");
        Matcher matcher = pattern.matcher(shareText);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    private void handleParseResult(String result, String typeName) {
        try {
            JSONObject json = new JSONObject(result);
            // A missing or non-numeric code becomes -1, which falls to the failure branch.
            int code = json.optInt("code", -1);
            String msg = json.optString("msg", "");

            // 小飞机网盘的返回字段不同，单独处理
            if (typeName.equals("小飞机网盘")) {
                // The API_FJ type accepts 200 or 201 and reads down_url, file_name and file_size
                // from data, with no time. An empty down_url still shows the card, and
                // downloadFile then refuses with its own toast.
                if (code == 200 || code == 201) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        currentDownloadUrl = data.optString("down_url", "");
                        currentFileName = data.optString("file_name", "未命名文件");
                        String size = data.optString("file_size", "未知大小");
                        showFileInfo(currentFileName, size, "");
                        return;
                    }
                }
                tvStatus.setText("解析失败: " + json.optString("msg", "未知错误"));
                return;
            }

            // For code 200 the fields may sit under data or at the top level; when data is absent,
            // the top-level object is read.
            if (code == 200) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    json = data;
                }

                // Each field tries one key and then a fallback key, ending in a default:
                // file_name, then name, then "未命名文件".
                currentFileName = json.optString("file_name", json.optString("name", "未命名文件"));
                String fileSize = json.optString("file_size", json.optString("filesize", "未知大小"));
                String fileTime = json.optString("file_time", json.optString("time", ""));

                // Link keys are tried in the order url, drive_url, downurl; the first non-empty
                // one wins.
                currentDownloadUrl = json.optString("url", "");
                if (currentDownloadUrl.isEmpty()) {
                    currentDownloadUrl = json.optString("drive_url", "");
                }
                if (currentDownloadUrl.isEmpty()) {
                    currentDownloadUrl = json.optString("downurl", "");
                }

                // The literal text "null" is treated the same as an empty link.
                if (currentDownloadUrl.isEmpty() || "null".equals(currentDownloadUrl)) {
                    tvStatus.setText("解析成功但未获取到下载链接");
                    return;
                }

                showFileInfo(currentFileName, fileSize, fileTime);
            } else {
                tvStatus.setText("解析失败: " + (msg.isEmpty() ? "未知错误" : msg));
            }
        } catch (Exception e) {
            tvStatus.setText("结果解析出错: " + e.getMessage());
        }
    }

    private void showFileInfo(String fileName, String fileSize, String fileTime) {
        tvFileName.setText(fileName);
        tvFileSize.setText("文件大小: " + fileSize);

        // 显示上传时间（如果有）
        if (!fileTime.isEmpty()) {
            tvFileTime.setVisibility(View.VISIBLE);
            tvFileTime.setText("上传时间: " + fileTime);
        } else {
            tvFileTime.setVisibility(View.GONE);
        }

        cardFileInfo.setVisibility(View.VISIBLE);
        tvStatus.setText("解析成功");
    }

    private void hideFileInfo() {
        cardFileInfo.setVisibility(View.GONE);
        currentDownloadUrl = "";
    }

    /**
     * Refuses when no URL is stored or a download is already running.
     */
    private void downloadFile() {
        if (currentDownloadUrl.isEmpty()) {
            Toast.makeText(this, "没有可下载的文件", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isDownloading) {
            Toast.makeText(this, "正在下载中...", Toast.LENGTH_SHORT).show();
            return;
        }

        File saveDir = getSaveDirectory(SUB_FILE);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        // Keeps only the last extension of the reported name, so "report.v2.pdf" gives ".pdf" and
        // a name without a dot gives none. The millisecond timestamp makes saved names differ
        // between downloads.
        String fileExt = "";
        if (currentFileName.contains(".")) {
            fileExt = currentFileName.substring(currentFileName.lastIndexOf("."));
        }
        String fixedFileName = "file_" + System.currentTimeMillis() + fileExt;
        File saveFile = new File(saveDir, fixedFileName);

        // The progress panel is reset before starting so that numbers from an earlier run do not
        // show.
        layoutProgress.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        tvProgress.setText("0%");
        tvSize.setText("0MB / 0MB");
        tvSpeed.setText("0 B/s");

        isDownloading = true;

        // The callbacks touch views directly, which Android allows only on the main thread.
        DownloadUtil.getInstance().download(currentDownloadUrl, saveFile, new DownloadUtil.DownloadListener() {
            @Override
            public void onProgress(int progress, long downloadedBytes, long totalBytes, long speed) {
                progressBar.setProgress(progress);
                tvProgress.setText(progress + "%");
                tvSize.setText(DownloadUtil.formatSize(downloadedBytes) + " / " + DownloadUtil.formatSize(totalBytes));
                tvSpeed.setText(DownloadUtil.formatSpeed(speed));
            }

            @Override
            public void onSuccess(File file) {
                layoutProgress.setVisibility(View.GONE);
                isDownloading = false;
                Toast.makeText(NetDiskActivity.this, "下载完成：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(String error) {
                layoutProgress.setVisibility(View.GONE);
                isDownloading = false;
                Toast.makeText(NetDiskActivity.this, "下载失败：" + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A non-empty saved path replaces the default base under the public Downloads folder, and the
     * subfolder is appended to either one. A null or empty subDir returns the base itself.
     */
    private File getSaveDirectory(String subDir) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String customPath = prefs.getString(KEY_SAVE_PATH, "");
        File baseDir;
        if (!customPath.isEmpty()) {
            baseDir = new File(customPath);
        } else {
            baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "全能解析保存");
        }
        if (subDir != null && !subDir.isEmpty()) {
            return new File(baseDir, subDir);
        }
        return baseDir;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again here so that a color picked in settings shows when the user returns to
        // this screen.
        initTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A parse still running would otherwise leave its dialog on the destroyed screen.
        if (loadingDialog != null) loadingDialog.dismiss();
    }
}
