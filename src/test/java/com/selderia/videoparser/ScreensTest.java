/*
 * Tests for the screens reached from MainActivity's menu. Each screen is built from the intent the
 * menu really starts and is then driven by clicks. Settings covers the update check and the theme
 * colour, which is stored in the app_theme_prefs preferences and picked up by other screens on
 * resume. Feedback covers sending and the 30-second cooldown, while about and donate cover the
 * version text and saving the QR image.
 */
package com.selderia.videoparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings, feedback, about and donate, each opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestSupport {

    /**
     * Launches MainActivity with the permission granted and clicks the menu item. It then builds
     * the screen from the intent that was started, so the screen gets exactly the extras the app
     * passes.
     */
    private static <T extends android.app.Activity> T fromMenu(int item, Class<T> screen) {
        MainActivity main = launchGranted();
        shadowOf(main).clickMenuItem(item);
        return open(main, screen);
    }

    private static int barColor(Toolbar toolbar) {
        // The cast assumes the toolbar background is a ColorDrawable. Any other drawable throws
        // ClassCastException here.
        return ((ColorDrawable) toolbar.getBackground()).getColor();
    }

    private static int titleColor(Toolbar toolbar) {
        // Finds the title view by matching a child TextView's text against the toolbar title. It
        // throws AssertionError when no child matches.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().equals(toolbar.getTitle())) {
                return ((TextView) child).getCurrentTextColor();
            }
        }
        throw new AssertionError("no title");
    }

    private static int storedColor(Context context) {
        // Reads the saved theme colour directly, or 0 when none has been saved.
        return context.getSharedPreferences("app_theme_prefs", Context.MODE_PRIVATE).getInt("theme_color", 0);
    }

    @Test
    public void settingsChecksForUpdates() throws Exception {
        SettingsActivity settings = fromMenu(R.id.menu_settings, SettingsActivity.class);
        View row = settings.findViewById(R.id.layout_check_update);
        // With the default answers, the check reports that the app is already current.
        submit(row);
        assertEquals("已是最新版本", toast());

        // A 500 status gives '检查失败：HTTP 500'. The property is cleared next so that the versionCode
        // case gets a normal answer.
        System.setProperty("standin.status./check_update.php", "500");
        submit(row);
        assertEquals("检查失败：HTTP 500", toast());

        System.clearProperty("standin.status./check_update.php");
        System.setProperty("standin.versionCode", "3");
        submit(row);
        awaitUpdateDialog();

        // Settings closed while the check runs: the answer opens nothing on the closed screen.
        ActivityController<SettingsActivity> closed = Robolectric.buildActivity(SettingsActivity.class).setup();
        clickGuarded(closed.get().findViewById(R.id.layout_check_update));
        closeBeforeAnswer(closed);
        assertEquals("检查更新", title(latestDialog()));
    }

    @Test
    public void themeColourIsStoredAndShownOnEveryScreen() throws Exception {
        SettingsActivity settings = fromMenu(R.id.menu_settings, SettingsActivity.class);
        Toolbar bar = settings.findViewById(R.id.toolbar);
        settings.findViewById(R.id.btn_blue).performClick();
        assertEquals("主题色切换成功", toast());
        // Blue is 0xFF4A7CFF both on the toolbar and in the preferences.
        assertEquals(0xFF4A7CFF, barColor(bar));
        assertEquals(0xFF4A7CFF, storedColor(settings));

        MainActivity main = launchGranted();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        // About is built after the colour change and shows the stored blue with a white title.
        ActivityController<AboutActivity> about =
                Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Toolbar aboutBar = about.get().findViewById(R.id.toolbar);
        assertEquals(0xFF4A7CFF, barColor(aboutBar));
        assertEquals(Color.WHITE, titleColor(aboutBar));

        // Only exact white gets a black title.
        settings.findViewById(R.id.btn_white).performClick();
        // The colour is applied on resume, so pause().resume() is needed after each change before
        // the title colour is read again.
        about.pause().resume();
        assertEquals(Color.BLACK, titleColor(aboutBar));
        // 0xFFFFFFFE differs from white only in the lowest blue bit, and it already gets a white
        // title.
        ThemeManager.getInstance(settings).setCurrentColor(0xFFFFFFFE, settings);
        about.pause().resume();
        assertEquals(Color.WHITE, titleColor(aboutBar));
    }

    @Test
    public void customColourPickerStoresOkAndIgnoresCancel() throws Exception {
        SettingsActivity settings = fromMenu(R.id.menu_settings, SettingsActivity.class);
        // Red, 0xFFF44336, is set first so that the picker's old-colour swatch can be checked
        // against it.
        settings.findViewById(R.id.btn_red).performClick();

        settings.findViewById(R.id.btn_custom_color).performClick();
        AlertDialog picker = latestDialog();
        // idleFor(0) lets the picker dialog finish showing before its views are looked up.
        idleFor(0);
        View old = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_oldColor);
        assertEquals(0xFFF44336, ((ColorDrawable) old.getBackground()).getColor());
        // Cancel closes the picker and leaves the stored red unchanged.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(picker.isShowing());
        assertEquals(0xFFF44336, storedColor(settings));

        settings.findViewById(R.id.btn_custom_color).performClick();
        picker = latestDialog();
        idleFor(0);
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long now = SystemClock.uptimeMillis();
        // A touch halfway down the hue strip picks a hue other than red's, and the new-colour
        // swatch shows it before OK is pressed.
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, hue.getHeight() / 2f, 0));
        int picked = ((ColorDrawable) picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_newColor).getBackground()).getColor();
        assertNotEquals(0xFFF44336, picked);
        // OK both stores the picked colour and applies it to the Settings toolbar.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(picked, storedColor(settings));
        assertEquals(picked, barColor(settings.findViewById(R.id.toolbar)));
    }

    @Test
    public void feedbackIsSentThenButtonCoolsDown() throws Exception {
        FeedbackActivity feedback = fromMenu(R.id.menu_feedback, FeedbackActivity.class);
        Button submit = feedback.findViewById(R.id.btn_submit);
        TextView status = feedback.findViewById(R.id.tv_status);
        EditText content = feedback.findViewById(R.id.et_content);
        // Submitting with empty content gives a toast and sends nothing.
        submit(submit);
        assertEquals("请填写反馈内容", toast());

        ((EditText) feedback.findViewById(R.id.et_contact)).setText("qq 10086");
        content.setText("下载 & 解析 很好用?");
        submit(submit);
        assertEquals("qq 10086", System.getProperty("standin.feedback.contact"));
        assertEquals("下载 & 解析 很好用?", System.getProperty("standin.feedback.content"));
        assertEquals("感谢你的反馈，我们会尽快处理！", status.getText().toString());
        // On success the content is cleared and the button is disabled with a countdown from 30.
        // The countdown drops by one per second of looper time, and after 30 s the button is
        // enabled again with its label restored.
        assertEquals("", content.getText().toString());
        assertFalse(submit.isEnabled());
        assertEquals("如需再次提交请等待 30 秒", submit.getText().toString());
        idleFor(1000);
        assertEquals("如需再次提交请等待 29 秒", submit.getText().toString());
        idleFor(29000);
        assertTrue(submit.isEnabled());
        assertEquals("提交反馈", submit.getText().toString());
    }

    @Test
    public void feedbackFailuresAreShown() throws Exception {
        FeedbackActivity feedback = fromMenu(R.id.menu_feedback, FeedbackActivity.class);
        Button submit = feedback.findViewById(R.id.btn_submit);
        TextView status = feedback.findViewById(R.id.tv_status);
        ((EditText) feedback.findViewById(R.id.et_content)).setText("反馈");
        // A 'fail' body is shown as '提交失败，请稍后重试', while a 502 shows the HTTP message. Neither
        // failure starts the cooldown, so the button stays enabled.
        System.setProperty("standin.answer./feedback.php", "fail");
        submit(submit);
        assertEquals("提交失败，请稍后重试", status.getText().toString());
        System.setProperty("standin.status./feedback.php", "502");
        submit(submit);
        assertEquals("提交失败：HTTP 502", status.getText().toString());
        assertTrue(submit.isEnabled());

        // A second Feedback screen is closed right after sending, to check that its progress
        // dialog closes with it.
        ActivityController<FeedbackActivity> closed = Robolectric.buildActivity(FeedbackActivity.class).setup();
        ((EditText) closed.get().findViewById(R.id.et_content)).setText("反馈");
        closed.get().findViewById(R.id.btn_submit).performClick();
        closeBeforeAnswer(closed);
    }

    @Test
    public void aboutShowsInstalledVersion() {
        AboutActivity about = fromMenu(R.id.menu_about, AboutActivity.class);
        // The same version appears as 'v1.0.0' in the header and without the 'v' in the detail
        // row.
        assertEquals("v1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.tv_version_detail)).getText().toString());
    }

    @Test
    public void donateQrOpensFullScreenAndSaves() throws Exception {
        DonateActivity donate = fromMenu(R.id.menu_donate, DonateActivity.class);
        View qr = donate.findViewById(R.id.iv_qrcode);
        // The QR image must be created from the pay drawable resource.
        assertEquals(R.drawable.pay, shadowOf(((android.widget.ImageView) qr).getDrawable()).getCreatedFromResId());

        qr.performClick();
        // Tapping the QR starts FullScreenImageActivity. Its download saves exactly one file,
        // equal to what is served for pay.jpg.
        FullScreenImageActivity viewer = open(donate, FullScreenImageActivity.class);
        viewer.findViewById(R.id.btn_download).performClick();
        await(() -> toast().startsWith("下载完成"));
        assertEquals(1, saved("赞助二维码保存").length);
        assertServed("pay.jpg", saved("赞助二维码保存")[0]);
    }
}
