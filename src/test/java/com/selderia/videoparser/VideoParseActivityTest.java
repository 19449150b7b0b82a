/*
 * Robolectric tests of VideoParseActivity. They cover pulling a link out of share text, the raw
 * answer for Xiaohongshu, Kuaishou video with copy, playback and download, and Douyin image sets
 * in a RecyclerView with per-image and download-all actions. They also cover failure messages and
 * FullScreenImageActivity's own download and its exit without a URL. The h2000dp height keeps
 * every result row laid out, so view holders can be reached by adapter position.
 */
package com.selderia.videoparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VideoParseActivityTest extends TestSupport {
    private ActivityController<VideoParseActivity> controller;
    private VideoParseActivity activity;

    @Before
    public void openScreen() {
        controller = Robolectric.buildActivity(VideoParseActivity.class).setup();
        activity = controller.get();
    }

    private void parse(String input, int button) throws Exception {
        ((EditText) activity.findViewById(R.id.et_input_url)).setText(input);
        submit(activity.findViewById(button));
    }

    /**
     * tv_error carries both the success text and the failure messages of a parse.
     */
    private String error() {
        return ((TextView) activity.findViewById(R.id.tv_error)).getText().toString();
    }

    private String clipboard(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, which the copy buttons replace.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void inputRulesAndRawAnswer() throws Exception {
        assertEquals("短视频/图集解析", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        parse("", R.id.btn_xhs_all);
        assertEquals("请粘贴链接", toast());
        parse("看看这篇笔记 没有链接", R.id.btn_xhs_all);
        assertEquals("未识别到有效链接", toast());

        parse("复制打开小红书 https://www.xiaohongshu.com/explore/abc123 看笔记", R.id.btn_xhs_all);
        // The Xiaohongshu button shows the raw JSON after '解析成功' and a line break, and the
        // extracted link is echoed back as source.
        assertTrue(error().startsWith("解析成功\n{"));
        assertTrue(error().contains("\"source\":\"https://www.xiaohongshu.com/explore/abc123\""));
    }

    @Test
    public void kuaishouVideoPlaysCopiesAndDownloads() throws Exception {
        parse("https://v.kuaishou.com/AbCdE 快手视频", R.id.btn_ks);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_video_btn).getVisibility());

        activity.findViewById(R.id.btn_copy_video).performClick();
        String url = clipboard(activity);
        // The copied link and the VideoView's URI must be the same media URL.
        assertTrue(url.startsWith("https://api.suyanw.cn/media/video-"));
        assertEquals(url, shadowOf((android.widget.VideoView) activity.findViewById(R.id.video_view)).getVideoURIString());

        // The second quick click is refused with '正在下载中...' while the first download runs. The
        // progress text then reaches 100% when the download completes.
        activity.findViewById(R.id.btn_download_video).performClick();
        activity.findViewById(R.id.btn_download_video).performClick();
        assertEquals("正在下载中...", toast());
        await(() -> toast().startsWith("下载完成"));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
        assertServed(url, saved("视频保存")[0]);
    }

    @Test
    public void imageSetListsRowsDownloadsAllAndOpensFullScreen() throws Exception {
        parse("https://v.douyin.com/pics01/", R.id.btn_dyks_pic);
        RecyclerView list = activity.findViewById(R.id.recycler_images);
        // The adapter ends with one extra row that holds the download-all button. The image count
        // is therefore itemCount - 1, and that row sits at position images.
        int images = list.getAdapter().getItemCount() - 1;
        assertTrue(images >= 2);

        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.btn_copy).performClick();
        String second = clipboard(activity);
        // Position 1 holds the second image, whose URL ends in -2.jpg.
        assertTrue(second.endsWith("-2.jpg"));

        ((android.view.ViewGroup) list.findViewHolderForAdapterPosition(images).itemView).getChildAt(0).performClick();
        // The first child of the last row is the download-all button. '全部下载完成' comes only after
        // every image has been tried.
        await(() -> "全部下载完成".equals(toast()));
        assertEquals(images, saved("图片保存").length);

        // Tapping an image opens the viewer with its URL in EXTRA_IMAGE_URL. The viewer's download
        // adds a further file to the same folder.
        row.findViewById(R.id.iv_image).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(second, full.getStringExtra(FullScreenImageActivity.EXTRA_IMAGE_URL));
        FullScreenImageActivity viewer = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        ImageView image = viewer.findViewById(R.id.iv_full_image);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        viewer.findViewById(R.id.btn_download).performClick();
        await(() -> toast().startsWith("下载完成"));
        assertEquals(images + 1, saved("图片保存").length);
    }

    @Test
    public void failedImageIsReportedAndSkipped() throws Exception {
        // Three images with a missing middle one. The failure is toasted as '第2张', counted from 1,
        // and download-all still finishes, saving the other two. Position 3 is then the
        // download-all row.
        System.setProperty("standin.answer./api/dykstjjx.php", "{\"code\":200,\"images\":["
                + "\"https://api.suyanw.cn/media/img-0000abcd-1.jpg\",\"https://api.suyanw.cn/media/missing.jpg\","
                + "\"https://api.suyanw.cn/media/img-0000abcd-3.jpg\"]}");
        parse("https://v.douyin.com/pics02/", R.id.btn_dyks_pic);
        RecyclerView list = activity.findViewById(R.id.recycler_images);
        ((android.view.ViewGroup) list.findViewHolderForAdapterPosition(3).itemView).getChildAt(0).performClick();
        await(() -> "全部下载完成".equals(toast()));
        assertTrue(ShadowToast.showedToast("第2张下载失败：服务器错误"));
        assertEquals(2, saved("图片保存").length);
    }

    @Test
    public void errorAnswersAndFailures() throws Exception {
        activity.findViewById(R.id.btn_copy_video).performClick();
        assertEquals("没有可复制的链接", toast());

        // A Kuaishou link without a path fails with '无法解析该链接'.
        parse("https://v.kuaishou.com", R.id.btn_ks);
        assertEquals("解析失败: 无法解析该链接", error());

        System.setProperty("standin.status./api/douyin.php", "503");
        parse("https://v.douyin.com/xyz/", R.id.btn_dy_all);
        assertEquals("解析失败: HTTP 503", error());

        // The answer points at a missing media file. Parsing succeeds, but the download reports
        // '下载失败：服务器错误'.
        System.setProperty("standin.answer./api/kuaishou.php",
                "{\"code\":200,\"data\":{\"url\":\"https://api.suyanw.cn/media/missing.mp4\"}}");
        parse("https://v.kuaishou.com/gone", R.id.btn_ks);
        activity.findViewById(R.id.btn_download_video).performClick();
        await(() -> "下载失败：服务器错误".equals(toast()));

        // Ends by closing the screen while a Kuaishou parse is still running.
        clickGuarded(activity.findViewById(R.id.btn_ks));
        closeBeforeAnswer(controller);
    }

    @Test
    public void fullScreenWithoutUrlCloses() {
        // Started without the image URL extra, the viewer shows '图片地址无效' and finishes at once.
        FullScreenImageActivity viewer = Robolectric.buildActivity(FullScreenImageActivity.class).setup().get();
        assertEquals("图片地址无效", toast());
        assertTrue(viewer.isFinishing());
    }
}
