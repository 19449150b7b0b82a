/*
 * Checks a remote endpoint for a newer build and, when the remote versionCode exceeds the
 * installed one, shows an update dialog. check starts a worker thread that fetches and parses the
 * JSON, compares version codes, then posts the outcome to the main thread. There the callback is
 * told first and the dialog is shown second. The open dialog is kept in currentDialog so the
 * "later" button can close it. The positive button opens the download link in a viewer and leaves
 * the dialog up.
 */
package com.selderia.videoparser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import org.json.JSONObject;

public class UpdateManager {
    private static final String UPDATE_URL = "https://update-server.example/check_update.php";

    public interface OnUpdateCallback {
        void onHasUpdate();
        void onNoUpdate();
        void onError(String error);
    }

    private final Context context;
    private final OnUpdateCallback callback;
    private AlertDialog currentDialog;

    public UpdateManager(Context context, OnUpdateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The network call and package lookup run on a background thread. Every callback and the
     * dialog are posted to the main looper, and dropped if the activity has been finished or
     * destroyed by then. Any exception, whether network, malformed JSON or package lookup, ends in
     * onError, whose message may be null.
     */
    public void check() {
        new Thread(() -> {
            try {
                String json = HttpUtil.get(UPDATE_URL);
                JSONObject obj = new JSONObject(json);
                // A missing versionCode yields -1, so with any installed code of -1 or more the
                // check reports no update.
                int remoteCode = obj.optInt("versionCode", -1);
                String versionName = obj.optString("versionName", "");
                String content = obj.optString("updateContent", "");
                boolean forceUpdate = obj.optBoolean("forceUpdate", false);
                String downloadUrl = obj.optString("downloadUrl", "");

                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int localVersionCode = packageInfo.versionCode;

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isClosed()) return;
                    // The comparison is strict, so an equal remote code counts as no update and
                    // calls onNoUpdate.
                    if (remoteCode > localVersionCode) {
                        if (callback != null) callback.onHasUpdate();
                        showUpdateDialog(versionName, content, forceUpdate, downloadUrl);
                    } else {
                        if (callback != null) callback.onNoUpdate();
                    }
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isClosed()) return;
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        }).start();
    }

    /**
     * A context that is not an Activity, such as an application context, is never treated as
     * closed, so posted results are always delivered for it.
     */
    private boolean isClosed() {
        return context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    private void showUpdateDialog(String versionName, String content, boolean forceUpdate, String downloadUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本 v" + versionName)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton("立即更新", (d, which) -> {});

        // With forceUpdate true this button is left out. The positive button never dismisses, and
        // cancel and outside-touch cancel are both off, so the dialog cannot be closed.
        if (!forceUpdate) {
            builder.setNegativeButton("稍后再说", (dialog, which) -> {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Stored so the negative button's handler can dismiss it and reset the field to null.
        currentDialog = dialog;

        // 替换确认按钮的点击处理，使点击后对话框不会关闭
        dialog.setOnShowListener(d -> {
            // getButton returns the button only once the dialog is shown, which is why the lookup
            // runs inside the show listener rather than after create.
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setOnClickListener(v -> {
                    try {
                        // An empty or unopenable URL makes startActivity throw. The dialog stays
                        // open and a toast says the link could not be opened.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        dialog.show();
    }
}
