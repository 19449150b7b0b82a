/*
 * The start, not part of the app: Robolectric stands in for the phone. It brings up the stand-in
 * server, launches MainActivity as Android would, grants the storage permission as a user would,
 * waits for the update check and prints what the screen shows. Run it with the README's start
 * command (mvn test -Dtest=AppStart); the test run leaves it out.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selderia.videoparser.MainActivity;
import com.selderia.videoparser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(activity.getApplication()).grantPermissions(storage);
        // Called directly with request code 100 after the permission is already granted, where
        // Android would deliver this result itself once the user answers the permission dialog.
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});

        // The update check runs on its own thread and posts back to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && !(d instanceof android.app.ProgressDialog && d.isShowing())) break;
            Thread.sleep(20);
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("toolbar: " + toolbar.getTitle());
        for (int id : new int[]{R.id.btn_video_parse, R.id.btn_netdisk_parse, R.id.btn_music_parse}) {
            System.out.println("button: " + ((Button) activity.findViewById(id)).getText());
        }
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                    + " / " + shadowOf((AlertDialog) dialog).getMessage());
        } else {
            System.out.println("dialog: none");
        }
    }
}
