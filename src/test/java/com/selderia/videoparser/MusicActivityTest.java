/*
 * Robolectric tests of MusicActivity covering NetEase and Qishui parsing through its two buttons,
 * the song card and lyrics, playback through MediaPlayer, download into the '音乐保存' folder, and the
 * messages for bad input or bad answers. The setup records every ShadowMediaPlayer as it is
 * created. Tests can then check which player got which data source, and that a new parse ends the
 * old player.
 */
package com.selderia.videoparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest extends TestSupport {
    private ActivityController<MusicActivity> controller;
    private MusicActivity activity;
    /**
     * Filled in creation order by the create listener, so index 0 is the first player the screen
     * builds.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void openScreen() {
        // The host's part: a media player that can play any URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Both shadow hooks are installed before the activity is built, so no player made by the
        // screen escapes the list.
        controller = Robolectric.buildActivity(MusicActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Returns the status line only after the progress dialog has closed, so the value is the final
     * outcome and not the in-progress text.
     */
    private String parse(String input, int button) throws Exception {
        ((EditText) activity.findViewById(R.id.et_music_input)).setText(input);
        submit(activity.findViewById(button));
        return text(R.id.tv_music_status);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idleFor(0) runs what the click posted to the main looper before the test reads the
        // views.
        idleFor(0);
    }

    @Test
    public void neteaseSongPlaysPausesAndDownloads() throws Exception {
        // The song id comes from the id= parameter and userid=9 has no effect on it, which gives
        // the name '歌曲186016'.
        assertEquals("解析成功", parse("https://music.163.com/song?id=186016&userid=9", R.id.btn_wy_parse));
        assertEquals("歌曲186016", text(R.id.tv_song_name));
        assertTrue(text(R.id.tv_artist).startsWith("歌手"));
        assertTrue(text(R.id.tv_album).startsWith("专辑"));
        assertEquals(View.GONE, activity.findViewById(R.id.card_lyrics).getVisibility());
        ImageView cover = activity.findViewById(R.id.iv_music_cover);
        // The cover loads in the background, so the test polls until a bitmap drawable is set.
        await(() -> cover.getDrawable() instanceof BitmapDrawable);

        click(R.id.btn_play);
        assertEquals("正在播放: 歌曲186016", text(R.id.tv_music_status));
        // The expected audio URL is fetched from the same endpoint the screen used and compared
        // with the first player's data source.
        String audio = new JSONObject(HttpUtil.get("https://api.suyanw.cn/api/wymusic.php?id=186016"))
                .getJSONObject("data").getJSONObject("audio").getString("url");
        assertEquals(DataSource.toDataSource(audio), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
        click(R.id.btn_pause);
        assertEquals("已暂停", text(R.id.tv_music_status));

        click(R.id.btn_download_music);
        await(() -> toast().startsWith("下载完成"));
        // The saved file must hold exactly the bytes served for that audio URL and be named
        // music_<digits>.mp3.
        assertServed(audio, saved("音乐保存")[0]);
        assertTrue(saved("音乐保存")[0].getName().matches("music_\\d+\\.mp3"));

        // A second parse moves the first player to State.END. Play then builds a new player, so
        // the list holds two.
        parse("186017", R.id.btn_wy_parse);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        click(R.id.btn_play);
        assertEquals(2, players.size());
    }

    @Test
    public void qishuiLinkShowsLyricsWithoutAlbum() throws Exception {
        // The link is pulled out of the surrounding share text, and the song name follows its path
        // segment 'ixyz'.
        assertEquals("解析成功", parse("分享歌曲 https://qishui.douyin.com/s/ixyz/ 来自汽水音乐", R.id.btn_qs_parse));
        assertEquals("歌曲 ixyz", text(R.id.tv_song_name));
        assertEquals("暂无专辑信息", text(R.id.tv_album));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_lyrics).getVisibility());
        assertTrue(text(R.id.tv_lyrics).contains("歌曲 ixyz"));

        // Closed while a parse runs: the answer is dropped.
        clickGuarded(activity.findViewById(R.id.btn_qs_parse));
        closeBeforeAnswer(controller);
        assertEquals("正在解析汽水音乐...", text(R.id.tv_music_status));
    }

    @Test
    public void inputRulesAndErrorAnswers() throws Exception {
        // Empty input, and play or download before any song is parsed, each give a toast instead
        // of a status change.
        parse("", R.id.btn_wy_parse);
        assertEquals("请输入音乐链接或ID", toast());
        click(R.id.btn_play);
        assertEquals("没有可播放的音乐链接", toast());
        click(R.id.btn_download_music);
        assertEquals("没有可下载的音乐", toast());

        assertEquals("解析失败: 歌曲ID无效", parse("不是数字", R.id.btn_wy_parse));
        // A code-200 answer with no data reports '未获取到歌曲数据' without the '解析失败' prefix.
        System.setProperty("standin.answer./api/musicqs.php", "{\"code\":200}");
        assertEquals("未获取到歌曲数据", parse("https://qishui.douyin.com/s/a/", R.id.btn_qs_parse));
        // A 500 status shows HttpUtil's 'HTTP 500' message after the failure prefix. The input
        // 'id=1' is accepted as an id, so the request is actually sent.
        System.setProperty("standin.status./api/wymusic.php", "500");
        assertEquals("解析失败: HTTP 500", parse("id=1", R.id.btn_wy_parse));
    }
}
