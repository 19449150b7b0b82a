/*
 * Base class for the screen tests. It starts StandIn before each test and clears the standin.*
 * properties after each one, so answers set by one test never reach the next. Requests finish on
 * background threads and post back to the main looper. Tests therefore pump the looper with await
 * or idleFor, and read results from the newest dialog, the latest toast and the saved files.
 */
package com.selderia.videoparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** Starts the stand-in server and lets tests wait for work that posts back to the main looper. */
public abstract class TestSupport {

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void clearStandInSettings() {
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith("standin.") && !k.equals("standin.started"))
                .forEach(System::clearProperty);
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time because the awaited work runs on real threads. Each round runs the
        // posted main-looper tasks, checks the condition, then sleeps 20 ms, so about 750 rounds
        // fit into the 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    private static long lastGuardedClick;

    /** Clicks a button behind ClickGuard, which takes one click a second app-wide. */
    static void clickGuarded(View button) throws InterruptedException {
        // 1050 ms leaves 50 ms beyond ClickGuard's one second. For example, a click at t=1000
        // makes the next one wait until t=2050. The field is static, so the spacing also holds
        // from one test to the next.
        long wait = lastGuardedClick + 1050 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        lastGuardedClick = System.currentTimeMillis();
        button.performClick();
    }

    /** Clicks a button and waits until the progress dialog it opens, if any, closes. */
    static void submit(View button) throws InterruptedException {
        // If the click opened no dialog, as when input is rejected with a toast, latestDialog is
        // unchanged and nothing is awaited.
        AlertDialog before = latestDialog();
        clickGuarded(button);
        AlertDialog dialog = latestDialog();
        if (dialog != before) await(() -> !dialog.isShowing());
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due. With 0 it
        // runs only the tasks already due.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** MainActivity launched by Android, the storage permission granted by the user. */
    static MainActivity launchGranted() {
        return launchGrantedScreen().get();
    }

    static ActivityController<MainActivity> launchGrantedScreen() {
        // setup() runs MainActivity through create, start and resume. The grant and the result
        // callback, with request code 100, are then supplied by hand.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(main.get().getApplication()).grantPermissions(storage);
        main.get().onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        return main;
    }

    /** Closes a screen while the request behind its progress dialog runs, then lets the answer arrive. */
    static void closeBeforeAnswer(ActivityController<?> screen) throws InterruptedException {
        AlertDialog dialog = latestDialog();
        // The dialog must be gone as soon as the screen is destroyed. The 1.5 s real sleep lets
        // the request finish and post its answer, and idleFor(0) then delivers that answer to the
        // destroyed screen.
        screen.pause().stop().destroy();
        assertFalse("dialog left on the closed screen", dialog.isShowing());
        Thread.sleep(1500);
        idleFor(0);
    }

    static String toast() {
        // String.valueOf gives "null" when no toast has been shown, so calls such as startsWith on
        // the result never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The files saved into a sub-folder of the default save directory. */
    static File[] saved(String sub) {
        // Saved files live under Downloads/全能解析保存/<sub>. A folder that does not exist yields an
        // empty array instead of null.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "全能解析保存/" + sub);
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /** Asserts that the file holds the bytes the stand-in serves for that URL. */
    static void assertServed(String url, File file) throws Exception {
        // The text after the last '/' selects StandIn's media bytes. A plain name such as pay.jpg
        // has no slash and is used whole.
        assertArrayEquals(StandIn.media(url.substring(url.lastIndexOf('/') + 1)), Files.readAllBytes(file.toPath()));
    }

    /** Waits for UpdateManager's 发现新版本 dialog. */
    static AlertDialog awaitUpdateDialog() throws InterruptedException {
        await(() -> String.valueOf(title(latestDialog())).startsWith("发现新版本"));
        return latestDialog();
    }

    static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Builds the screen from the intent that from started most recently, so any extras it set
        // arrive as the app passes them.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
