/*
 * Home screen that opens the video, net-disk and music parsing screens and the menu pages, and
 * gates startup in order: storage write permission, then a VPN check, then an update check behind
 * a blocking progress dialog. When a gate fails, a non-cancelable dialog appears and
 * finishAffinity closes the task after a delay. The later checks run either from onCreate when
 * permission is already held, or from the permission callback once it is granted. pd is shared by
 * the update check and onDestroy, so a dialog still showing is dismissed with the activity.
 */
package com.selderia.videoparser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    Toolbar toolbar;
    private ProgressDialog pd;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to this request.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.btn_video_parse).setOnClickListener(v -> startActivity(new Intent(this, VideoParseActivity.class)));
        findViewById(R.id.btn_netdisk_parse).setOnClickListener(v -> startActivity(new Intent(this, NetDiskActivity.class)));
        findViewById(R.id.btn_music_parse).setOnClickListener(v ->startActivity(new Intent(this, MusicActivity.class)));

        // 1. 动态申请存储权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            // Returning here defers the VPN and update checks to onRequestPermissionsResult;
            // otherwise they would run before the user answers.
            return;
        }
        startUpdateCheckAndVpnCheck();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty result array, as when the request is interrupted, falls into the denial
            // branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startUpdateCheckAndVpnCheck();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("权限不足")
                        .setMessage("存储权限是下载文件所必需的，请授权后再使用。\n应用将在3秒后退出。")
                        .setCancelable(false)
                        .show();
                // finishAffinity closes this activity and those below it in the task; the 3000 ms
                // delay leaves the dialog readable first.
                new Handler().postDelayed(() -> finishAffinity(), 3000);
            }
        }
    }

    // 启动检测
    private void startUpdateCheckAndVpnCheck() {
        // 2. VPN检测
        if (isVpnActive()) {
            showVpnDialogAndExit();
            return;
        }
        // 3. 检查更新（带加载）
        pd = ProgressDialog.show(this, "检查更新", "正在检查更新，请稍候...", true, false);
        // Both success callbacks only close the dialog and the app stays open; only onError leads
        // to an exit.
        new UpdateManager(this, new UpdateManager.OnUpdateCallback() {
            @Override
            public void onNoUpdate() { pd.dismiss(); }
            @Override
            public void onHasUpdate() { pd.dismiss(); }
            @Override
            public void onError(String errorMsg) {
                pd.dismiss();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("网络异常")
                        .setMessage("无法获取更新信息，将在1.5秒后强制退出。")
                        .setCancelable(false)
                        .show();
                new Handler().postDelayed(() -> finishAffinity(), 1500);
            }
        }).check();
    }

    // VPN判断方法
    private boolean isVpnActive() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network or missing capabilities all count as no VPN, so
        // startup continues.
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private void showVpnDialogAndExit() {
        new AlertDialog.Builder(this)
                .setTitle("安全提示")
                .setMessage("检测到 VPN 网络，请关闭 VPN 后重新打开应用。\n应用将在1.5秒后退出。")
                .setCancelable(false)
                .show();
        // Same delayed exit as the other failure paths, here after 1.5 seconds.
        new Handler().postDelayed(() -> finishAffinity(), 1500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so a color changed while another screen was open shows on
        // return.
        toolbar.setBackgroundColor(ThemeManager.getInstance(this).getCurrentColor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each id is tested separately and at most one matches; super is still called for every
        // item, handled or not.
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if( id == R.id.menu_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        }
        if( id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        if( id == R.id.menu_donate) {
            startActivity(new Intent(this, DonateActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An update check still running would otherwise leave its dialog on the destroyed screen.
        if (pd != null) pd.dismiss();
    }
}
