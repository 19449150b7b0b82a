/*
 * Lets the user paste a song link or id, sends it to one of two parsing services chosen by button,
 * and shows the returned title, artist, album, cover and lyrics. The request runs on a background
 * thread through HttpUtil, and the JSON reply is read on the main thread, where handleMusicResult
 * stores the audio URL and song name in fields. Those two fields feed the play, pause and download
 * buttons. Playback uses one lazily built MediaPlayer that is released on each new parse and on
 * destroy, and downloads go through DownloadUtil into a folder taken from saved settings, one at a
 * time.
 */
package com.selderia.videoparser;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicActivity extends AppCompatActivity {

    /**
     * The two endpoints take different query parameters: parseMusic sends an id to API_WY and a
     * link to API_QS, and handleMusicResult reads differently named JSON fields for each.
     */
    private static final String API_WY = "https://api.suyanw.cn/api/wymusic.php";
    private static final String API_QS = "https://api.suyanw.cn/api/musicqs.php";
    /**
     * PREFS_NAME and KEY_SAVE_PATH locate a user-chosen save folder, and SUB_MUSIC is the
     * subfolder that getSaveDirectory appends to it.
     */
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_SAVE_PATH = "save_path";
    private static final String SUB_MUSIC = "音乐保存";

    private Toolbar toolbar;
    private EditText etMusicInput;
    private TextView tvStatus;
    private TextView tvSongName;
    private TextView tvArtist;
    private TextView tvAlbum;
    private TextView tvLyrics;
    private ImageView ivCover;
    private CardView cardMusicInfo;
    private CardView cardLyrics;
    private Button btnPlay;
    private Button btnPause;
    private Button btnDownload;
    private Button btnWy;
    private Button btnQs;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private TextView tvSize;
    private TextView tvSpeed;
    private View layoutProgress;

    private MediaPlayer mediaPlayer;
    /**
     * Set true in the prepared callback and reset whenever a new player is built; while it is
     * false, playAudio does not call start itself.
     */
    private boolean isPrepared = false;
    private ProgressDialog progressDialog;
    /**
     * Empty until a parse succeeds with an audio URL; play and download both refuse to act on an
     * empty value.
     */
    private String currentAudioUrl = "";
    private String currentSongName = "";
    /**
     * Set before a download starts and cleared in both onSuccess and onFail, so a second tap in
     * between only shows a toast.
     */
    private boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        // initView must run first, since initTheme uses the toolbar it looks up.
        initView();
        initTheme();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar on the line above
        // has registered it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        etMusicInput = findViewById(R.id.et_music_input);
        tvStatus = findViewById(R.id.tv_music_status);
        tvSongName = findViewById(R.id.tv_song_name);
        tvArtist = findViewById(R.id.tv_artist);
        tvAlbum = findViewById(R.id.tv_album);
        tvLyrics = findViewById(R.id.tv_lyrics);
        ivCover = findViewById(R.id.iv_music_cover);
        cardMusicInfo = findViewById(R.id.card_music_info);
        cardLyrics = findViewById(R.id.card_lyrics);
        btnPlay = findViewById(R.id.btn_play);
        btnPause = findViewById(R.id.btn_pause);
        btnDownload = findViewById(R.id.btn_download_music);
        btnWy = findViewById(R.id.btn_wy_parse);
        btnQs = findViewById(R.id.btn_qs_parse);
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        tvSize = findViewById(R.id.tv_size);
        tvSpeed = findViewById(R.id.tv_speed);
        layoutProgress = findViewById(R.id.layout_progress);

        // Both parse buttons share parseMusic; the label passed in later selects the request
        // parameter and the JSON field names, so it must match the strings compared there.
        btnWy.setOnClickListener(v -> parseMusic(API_WY, "网易云"));
        btnQs.setOnClickListener(v -> parseMusic(API_QS, "汽水"));
        btnPlay.setOnClickListener(v -> playAudio());
        btnPause.setOnClickListener(v -> pauseAudio());
        btnDownload.setOnClickListener(v -> downloadMusic());
    }

    private void initTheme() {
        int themeColor = ThemeManager.getInstance(this).getCurrentColor();
        toolbar.setBackgroundColor(themeColor);
        // Only a theme color exactly equal to white gets black title text; every other color,
        // light ones included, gets white.
        int textColor = (themeColor == Color.WHITE) ? Color.BLACK : Color.WHITE;
        toolbar.setTitleTextColor(textColor);
    }

    private void parseMusic(String apiUrl, String apiName) {
        // ClickGuard is checked before anything else, so a rejected tap leaves the input, the
        // shown result and any playing audio untouched.
        if (!ClickGuard.canClick()) {
            Toast.makeText(this, "操作过于频繁", Toast.LENGTH_SHORT).show();
            return;
        }
        String input = etMusicInput.getText().toString().trim();
        if (input.isEmpty()) {
            Toast.makeText(this, "请输入音乐链接或ID", Toast.LENGTH_SHORT).show();
            return;
        }
        String param = extractParam(input, apiName);
        // Hiding the old result also stops and releases the player, so audio from an earlier song
        // stops as soon as a new parse begins.
        hideMusicInfo();
        tvStatus.setText("正在解析" + apiName + "音乐...");
        // The dialog is indeterminate and not cancelable. It closes through the two runOnUiThread
        // callbacks below, or with the screen in onDestroy.
        progressDialog = ProgressDialog.show(this, "解析中", "请稍候...", true, false);
        String requestUrl;
        // For example, param 186016 becomes ?id=186016 on the first endpoint, while a link goes
        // out as ?url= with its reserved characters percent-escaped by Uri.encode.
        if (apiName.equals("网易云")) {
            requestUrl = apiUrl + "?id=" + Uri.encode(param);
        } else {
            requestUrl = apiUrl + "?url=" + Uri.encode(param);
        }
        // The request runs off the main thread. Every view change is posted back with
        // runOnUiThread, and dropped once the screen is destroyed.
        new Thread(() -> {
            try {
                String result = HttpUtil.get(requestUrl);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    progressDialog.dismiss();
                    handleMusicResult(result, apiName);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    progressDialog.dismiss();
                    tvStatus.setText("解析失败: " + e.getMessage());
                });
            }
        }).start();
    }

    // NetEase takes the song id, the other source takes the first link found in the shared text
    private String extractParam(String input, String apiName) {
        // Example: from "share id=186016&x=42" the first pattern returns 186016; text without id=
        // yields its first run of digits, and text with no digits at all is returned unchanged.
        if (apiName.equals("网易云")) {
            Matcher idMatcher = Pattern.compile("id=(\\d+)").matcher(input);
            if (idMatcher.find()) {
                return idMatcher.group(1);
            }
            Pattern pattern = Pattern.compile("(\\d+)");
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } else {
            // The link ends at the first whitespace or common CJK character (U+4E00 to U+9FA5), so
            // a link pasted between Chinese words is cut at its edges; with no http or https link
            // the whole input is used.
            Pattern pattern = Pattern.compile("https?://[^\\s\\u4e00-\\u9fa5]*");
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return input;
    }

    private void handleMusicResult(String json, String apiName) {
        try {
            JSONObject obj = new JSONObject(json);
            // A reply with no code field gets -1 and takes the failure branch, which shows the msg
            // field or a default.
            int code = obj.optInt("code", -1);
            if (code == 200) {
                JSONObject data = obj.optJSONObject("data");
                if (data == null) {
                    tvStatus.setText("未获取到歌曲数据");
                    return;
                }
                String songName = "";
                String artist = "";
                String album = "";
                String coverUrl = "";
                String audioUrl = "";
                String lyrics = "";

                // The two sources name their fields differently; the 网易云 branch never fills lyrics
                // and the other never fills album, so those cases fall to the empty handling
                // below.
                if (apiName.equals("网易云")) {
                    songName = data.optString("songs_name", "未知歌曲");
                    JSONArray artists = data.optJSONArray("artists");
                    // Only the first artist in the array is shown; an empty or missing array
                    // leaves artist as an empty string.
                    if (artists != null && artists.length() > 0) {
                        artist = artists.optJSONObject(0).optString("name", "未知歌手");
                    }
                    album = data.optString("album_name", "");
                    coverUrl = data.optString("album_blurPicUrl", "");
                    JSONObject audio = data.optJSONObject("audio");
                    if (audio != null) {
                        audioUrl = audio.optString("url", "");
                    }
                } else if (apiName.equals("汽水")) {
                    songName = data.optString("song_name", "未知歌曲");
                    artist = data.optString("singer", "未知歌手");
                    audioUrl = data.optString("audio_url", "");
                    coverUrl = data.optString("cover_url", "");
                    lyrics = data.optString("lyrics", "");
                }

                // Stored before the views are filled so the play and download buttons use this
                // song from now on; an empty audioUrl here makes both buttons refuse with a toast.
                currentAudioUrl = audioUrl;
                currentSongName = songName;

                tvSongName.setText(songName);
                tvArtist.setText(artist);
                tvAlbum.setText(album.isEmpty() ? "暂无专辑信息" : album);
                tvStatus.setText("解析成功");

                // When no cover URL came back the image view is hidden, so a picture loaded for an
                // earlier song is not shown with this one.
                if (!coverUrl.isEmpty()) {
                    Glide.with(this).load(coverUrl).into(ivCover);
                    ivCover.setVisibility(View.VISIBLE);
                } else {
                    ivCover.setVisibility(View.GONE);
                }

                cardMusicInfo.setVisibility(View.VISIBLE);
                if (!lyrics.isEmpty()) {
                    tvLyrics.setText(lyrics);
                    cardLyrics.setVisibility(View.VISIBLE);
                } else {
                    cardLyrics.setVisibility(View.GONE);
                }
            } else {
                String msg = obj.optString("msg", "未知错误");
                tvStatus.setText("解析失败: " + msg);
            }
        } catch (Exception e) {
            // Any parse error, such as a reply that is not JSON, ends here with the exception
            // message in the status line.
            tvStatus.setText("解析结果出错: " + e.getMessage());
        }
    }

    private void hideMusicInfo() {
        cardMusicInfo.setVisibility(View.GONE);
        cardLyrics.setVisibility(View.GONE);
        stopAudio();
    }

    private void playAudio() {
        if (currentAudioUrl.isEmpty()) {
            Toast.makeText(this, "没有可播放的音乐链接", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The player is created lazily for the current URL, and an existing player is only
            // resumed once prepared; a tap while it prepares leaves it to start when ready. The
            // status is set at once even though prepareAsync returns before playback starts.
            if (mediaPlayer == null) {
                isPrepared = false;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(currentAudioUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mp -> {
                    isPrepared = true;
                    mp.start();
                });
                tvStatus.setText("正在播放: " + currentSongName);
            } else if (isPrepared && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                tvStatus.setText("正在播放: " + currentSongName);
            }
        } catch (IOException e) {
            tvStatus.setText("播放失败: " + e.getMessage());
        }
    }

    private void pauseAudio() {
        // Only a playing player is paused, so a tap while it is still preparing does nothing and
        // playback still starts once it is ready.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            tvStatus.setText("已暂停");
        }
    }

    private void stopAudio() {
        // A released player cannot be reused, so the field is nulled and the next play builds a
        // fresh one.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void downloadMusic() {
        if (currentAudioUrl.isEmpty()) {
            Toast.makeText(this, "没有可下载的音乐", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isDownloading) {
            Toast.makeText(this, "正在下载中...", Toast.LENGTH_SHORT).show();
            return;
        }
        // The folder from getSaveDirectory may not exist yet; mkdirs creates it along with any
        // missing parents.
        File saveDir = getSaveDirectory(SUB_MUSIC);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        // The name comes from the current time in milliseconds, not the song name, so each tap
        // writes a new file instead of overwriting an earlier download of the same song.
        String fileName = "music_" + System.currentTimeMillis() + ".mp3";
        File saveFile = new File(saveDir, fileName);
        // The progress row is reset to zero before the download starts so figures from an earlier
        // download are not shown.
        layoutProgress.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        tvProgress.setText("0%");
        tvSize.setText("0MB / 0MB");
        tvSpeed.setText("0 B/s");
        isDownloading = true;
        DownloadUtil.getInstance().download(currentAudioUrl, saveFile, new DownloadUtil.DownloadListener() {
            @Override
            public void onProgress(int progress, long downloadedLength, long totalLength, long speed) {
                // progress is used directly as the bar value and the percent text, while sizes and
                // speed are formatted by DownloadUtil's helpers.
                progressBar.setProgress(progress);
                tvProgress.setText(progress + "%");
                tvSize.setText(DownloadUtil.formatSize(downloadedLength) + " / " + DownloadUtil.formatSize(totalLength));
                tvSpeed.setText(DownloadUtil.formatSpeed(speed));
            }

            @Override
            public void onSuccess(File file) {
                // Both outcomes hide the progress row and clear isDownloading, which is what lets
                // the next download start.
                layoutProgress.setVisibility(View.GONE);
                isDownloading = false;
                Toast.makeText(MusicActivity.this, "下载完成：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFail(String msg) {
                layoutProgress.setVisibility(View.GONE);
                isDownloading = false;
                Toast.makeText(MusicActivity.this, "下载失败：" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private File getSaveDirectory(String subDir) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String customPath = prefs.getString(KEY_SAVE_PATH, "");
        File baseDir;
        // A saved path from settings wins; otherwise files go under the public Downloads
        // directory. Example: with no saved path and subDir SUB_MUSIC, the result is
        // Downloads/全能解析保存/音乐保存.
        if (!customPath.isEmpty()) {
            baseDir = new File(customPath);
        } else {
            baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "全能解析保存");
        }
        // A null or empty subDir returns the base folder itself.
        if (subDir != null && !subDir.isEmpty()) {
            return new File(baseDir, subDir);
        }
        return baseDir;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplying here picks up a theme color changed on another screen when the user returns;
        // on first launch the theme is applied by both onCreate and here.
        initTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player here keeps audio from playing on after the screen is gone.
        stopAudio();
        // A parse still running would otherwise leave its dialog on the destroyed screen.
        if (progressDialog != null) progressDialog.dismiss();
    }
}
