/*
 * Lets the user pick a theme color from presets or a color picker, stores it through ThemeManager
 * and repaints this toolbar. It also starts an update check behind a progress dialog. Other
 * screens read the stored color in their own resume handlers, so a change made here reaches them
 * when they come back to the front.
 */
package com.selderia.videoparser;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ThemeManager themeManager;
    /**
     * Holds the color the picker opens with, refreshed each time the picker opens.
     */
    private int defaultColor;
    /**
     * Set on each update-check click; onDestroy dismisses the last dialog it holds.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = findViewById(R.id.toolbar);
        themeManager = ThemeManager.getInstance(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        applyTheme();
        bindColorButton();

        findViewById(R.id.layout_check_update).setOnClickListener(v -> {
            // Each of the three callbacks dismisses this non-cancellable dialog, or onDestroy does
            // if the screen goes first. onHasUpdate shows nothing here.
            pd = ProgressDialog.show(this, "检查更新", "正在检查，请稍候...", true, false);
            new UpdateManager(this, new UpdateManager.OnUpdateCallback() {
                @Override
                public void onHasUpdate() {
                    pd.dismiss();
                }

                @Override
                public void onNoUpdate() {
                    pd.dismiss();
                    Toast.makeText(SettingsActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String msg) {
                    pd.dismiss();
                    Toast.makeText(SettingsActivity.this, "检查失败：" + msg, Toast.LENGTH_SHORT).show();
                }
            }).check();
        });
    }

    private void bindColorButton() {
        // Color.WHITE is the exact value NetDiskActivity checks to switch its title to black. All
        // other presets get a white title there.
        findViewById(R.id.btn_white).setOnClickListener(v -> setThemeColor(Color.WHITE));
        findViewById(R.id.btn_blue).setOnClickListener(v -> setThemeColor(0xFF4A7CFF));
        findViewById(R.id.btn_purple).setOnClickListener(v -> setThemeColor(0xFF9C27B0));
        findViewById(R.id.btn_green).setOnClickListener(v -> setThemeColor(0xFF4CAF50));
        findViewById(R.id.btn_orange).setOnClickListener(v -> setThemeColor(0xFFFF9800));
        findViewById(R.id.btn_red).setOnClickListener(v -> setThemeColor(0xFFF44336));
        findViewById(R.id.btn_custom_color).setOnClickListener(v -> openColorPicker());
    }

    private void setThemeColor(int color) {
        // The store comes before applyTheme because applyTheme reads the color back from
        // ThemeManager rather than using the argument.
        ThemeManager.getInstance(this).setCurrentColor(color, this);
        applyTheme();
        Toast.makeText(this, "主题色切换成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the background is set here; the title color is left as it is.
     */
    private void applyTheme() {
        int color = themeManager.getCurrentColor();
        toolbar.setBackgroundColor(color);
    }

    private void openColorPicker() {
        // Opening with the current color makes the picker start from what is already applied.
        defaultColor = themeManager.getCurrentColor();
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, defaultColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        setThemeColor(color);
                    }

                    // Cancelling leaves the stored color unchanged.
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again on resume so that a color change from the picker or another screen shows.
        applyTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An update check still running would otherwise leave its dialog on the destroyed screen.
        if (pd != null) pd.dismiss();
    }
}
