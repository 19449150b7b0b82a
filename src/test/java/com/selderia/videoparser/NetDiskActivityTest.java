/*
 * Robolectric tests of NetDiskActivity across its five cloud-drive buttons. They cover link
 * extraction from share text, the extraction-code field, the file card, download into '文件保存', and
 * failures shown as status text or toasts.
 */
package com.selderia.videoparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NetDiskActivityTest extends TestSupport {
    private ActivityController<NetDiskActivity> controller;
    private NetDiskActivity activity;

    @Before
    public void openScreen() {
        controller = Robolectric.buildActivity(NetDiskActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Both fields are set before the click, so each button reads the same URL and code.
     */
    private String parse(String input, String code, int button) throws Exception {
        ((EditText) activity.findViewById(R.id.et_netdisk_url)).setText(input);
        ((EditText) activity.findViewById(R.id.et_password)).setText(code);
        submit(activity.findViewById(button));
        return text(R.id.tv_parse_status);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void everyServiceTakesItsCodeAndShowsTheFile() throws Exception {
        int[] buttons = {R.id.btn_ct_parse, R.id.btn_lz_parse, R.id.btn_lzy_parse, R.id.btn_123_parse, R.id.btn_fj_parse};
        // Only the first three services show an upload time. For the 123 and fj buttons the time
        // row is GONE.
        boolean[] hasTime = {true, true, true, false, false};
        for (int i = 0; i < buttons.length; i++) {
            // The code appears both in the share text and in the field. Each pass uses a different
            // doc<i> path, so every service answers for a distinct file.
            assertEquals("解析成功", parse("分享文件 https://pan.example.com/s/doc" + i + "-42 提取码：42", "42", buttons[i]));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.card_file_info).getVisibility());
            assertTrue(text(R.id.tv_file_name).startsWith("file-"));
            assertTrue(text(R.id.tv_file_size).matches("文件大小: [\\d.]+KB"));
            View time = activity.findViewById(R.id.tv_file_time);
            assertEquals(hasTime[i] ? View.VISIBLE : View.GONE, time.getVisibility());
            if (hasTime[i]) assertTrue(text(R.id.tv_file_time).startsWith("上传时间: 2026-"));
        }
        // A wrong code (41 where 42 is expected) and an empty code both fail, and a failure hides
        // the file card again.
        assertEquals("解析失败: 提取码错误", parse("https://pan.example.com/s/doc-42", "41", R.id.btn_fj_parse));
        assertEquals("解析失败: 请输入提取码", parse("https://pan.example.com/s/doc-42", "", R.id.btn_ct_parse));
        assertEquals(View.GONE, activity.findViewById(R.id.card_file_info).getVisibility());
    }

    @Test
    public void downloadKeepsTheServedExtension() throws Exception {
        // The file name shown on the card carries an extension, and the saved name must keep it in
        // the form file_<digits><ext>.
        parse("https://pan.example.com/s/report", "", R.id.btn_lz_parse);
        String name = text(R.id.tv_file_name);
        activity.findViewById(R.id.btn_download_file).performClick();
        await(() -> toast().startsWith("下载完成"));
        File saved = saved("文件保存")[0];
        // The dot is escaped so the extension is matched literally: '.zip', for example, becomes
        // the pattern part '\.zip'.
        assertTrue(saved.getName().matches("file_\\d+" + name.substring(name.lastIndexOf('.')).replace(".", "\\.")));
        assertServed(name, saved);
    }

    @Test
    public void inputRulesAndErrorAnswers() throws Exception {
        parse("", "", R.id.btn_lz_parse);
        assertEquals("请粘贴网盘分享链接", toast());
        parse("没有链接的分享文本", "", R.id.btn_lz_parse);
        assertEquals("未识别到有效链接", toast());
        activity.findViewById(R.id.btn_download_file).performClick();
        assertEquals("没有可下载的文件", toast());

        // A link with no path after the host counts as an invalid share link.
        assertEquals("解析失败: 分享链接无效", parse("https://pan.example.com", "", R.id.btn_123_parse));
        System.setProperty("standin.status./api/lzy.php", "502");
        assertEquals("解析失败: HTTP 502", parse("https://pan.example.com/s/abc", "", R.id.btn_lzy_parse));
        // A success answer whose downurl is null gets its own message instead of a failure.
        System.setProperty("standin.answer./api/lanzou.php", "{\"code\":200,\"data\":{\"name\":\"a.zip\",\"downurl\":null}}");
        assertEquals("解析成功但未获取到下载链接", parse("https://pan.example.com/s/abc", "", R.id.btn_lz_parse));

        // The screen is closed mid-parse, and closeBeforeAnswer checks that the dialog goes with
        // it.
        clickGuarded(activity.findViewById(R.id.btn_lz_parse));
        closeBeforeAnswer(controller);
    }
}
