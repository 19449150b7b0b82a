/*
 * Robolectric tests of MainActivity's start-up: the storage permission request, the VPN warning,
 * the update check with its progress, error and update dialogs, the screens its buttons and menu
 * open, and ApiManager's config fetch. Each test shapes the StandIn answers through standin.*
 * system properties before launching. TestSupport clears those properties after every test, so a
 * setting lasts for one test only.
 */
package com.selderia.videoparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Test
    public void grantedStartChecksForUpdateAndOpensEveryScreen() throws Exception {
        // Granting the permission starts the update check, so the newest dialog at this point is
        // its '检查更新' progress dialog. It must close before the navigation checks run.
        MainActivity activity = launchGranted();
        AlertDialog progress = latestDialog();
        assertEquals("检查更新", title(progress));
        await(() -> !progress.isShowing());
        assertFalse(activity.isFinishing());

        int[] buttons = {R.id.btn_video_parse, R.id.btn_netdisk_parse, R.id.btn_music_parse};
        int[] menu = {R.id.menu_settings, R.id.menu_feedback, R.id.menu_about, R.id.menu_donate};
        Class<?>[] screens = {VideoParseActivity.class, NetDiskActivity.class, MusicActivity.class,
                SettingsActivity.class, FeedbackActivity.class, AboutActivity.class, DonateActivity.class};
        // Indexes 0 to 2 are the three buttons and 3 to 6 the menu items, so menu[i - 3] pairs
        // screens[3], SettingsActivity, with menu_settings. The order of screens must match both
        // arrays.
        for (int i = 0; i < screens.length; i++) {
            if (i < 3) activity.findViewById(buttons[i]).performClick();
            else shadowOf(activity).clickMenuItem(menu[i - 3]);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // A second launch is closed while its update check is still running, which checks that the
        // progress dialog goes with the screen and that the late answer arrives without an error.
        closeBeforeAnswer(launchGrantedScreen());
    }

    @Test
    public void deniedPermissionExitsAfterThreeSeconds() {
        // Built without launchGranted, so the permission result is handed in directly as
        // PERMISSION_DENIED, with the same request code 100 that launchGranted uses.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限不足", title(latestDialog()));
        // idleFor advances the looper clock. The screen is still open at 2900 ms and finishing
        // after 3100 ms in total, which pins the exit delay between those two times.
        idleFor(2900);
        assertFalse(activity.isFinishing());
        idleFor(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vpnShowsWarningAndExits() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The active network is marked with TRANSPORT_VPN before launch, so MainActivity already
        // sees the VPN as it starts.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);

        MainActivity activity = launchGranted();
        assertEquals("安全提示", title(latestDialog()));
        idleFor(1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateCheckErrorExits() throws Exception {
        // An HTML page as the check_update.php answer cannot be read as an update result and leads
        // to the '网络异常' dialog.
        System.setProperty("standin.answer./check_update.php", "<html>garbage</html>");
        MainActivity activity = launchGranted();
        await(() -> "网络异常".equals(String.valueOf(title(latestDialog()))));
        idleFor(1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        // A versionCode of 2 makes the check report a newer version. Both the title and the
        // message are built from 'v' plus versionName.
        System.setProperty("standin.versionCode", "2");
        System.setProperty("standin.versionName", "2.0.0");
        MainActivity activity = launchGranted();
        AlertDialog dialog = awaitUpdateDialog();
        assertEquals("发现新版本 v2.0.0", title(dialog));
        assertEquals("v2.0.0 更新内容", shadowOf(dialog).getMessage());

        // The positive button starts an ACTION_VIEW intent for the download address through the
        // application, and the dialog stays open afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://update-server.example/download/videoparser-2.0.0.apk", view.getDataString());
        assertTrue(dialog.isShowing());

        // The negative button closes the dialog. idleFor(0) lets the posted dismissal run before
        // the check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateCannotBeDeferred() throws Exception {
        System.setProperty("standin.versionCode", "5");
        System.setProperty("standin.forceUpdate", "true");
        launchGranted();
        // With forceUpdate set, the defer button is made GONE rather than just disabled.
        assertEquals(View.GONE, awaitUpdateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void fetchApiReadsConfigAndFailsOnEmptyBody() throws Exception {
        AtomicReference<String> got = new AtomicReference<>();
        // Records which callback fired. The value stays null until one does, and the awaits poll
        // for that.
        ApiManager.OnApiFetchedListener listener = new ApiManager.OnApiFetchedListener() {
            @Override
            public void onSuccess(String api) { got.set("ok:" + api); }
            @Override
            public void onFailed() { got.set("failed"); }
        };
        ApiManager.fetchApi(listener);
        await(() -> got.get() != null);
        // On the default answer, fetchApi both passes the API base to onSuccess and keeps it for
        // ApiManager.getApi.
        assertEquals("ok:https://api.suyanw.cn/api/", got.get());
        assertEquals("https://api.suyanw.cn/api/", ApiManager.getApi());

        // got is reset first, so the next await waits for the new callback instead of seeing the
        // first result.
        got.set(null);
        // An empty api_config.php body must lead to onFailed, not to onSuccess with an empty
        // string.
        System.setProperty("standin.answer./api_config.php", "");
        ApiManager.fetchApi(listener);
        await(() -> got.get() != null);
        assertEquals("failed", got.get());
    }
}
