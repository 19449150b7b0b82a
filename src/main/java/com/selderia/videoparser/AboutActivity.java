/*
 * Shows the app's version name, read from the package manager, under a toolbar whose back arrow
 * closes the screen. The toolbar takes ThemeManager's current colour in onCreate and again in
 * every onResume, so a colour changed on another screen shows when the user comes back.
 */
package com.selderia.videoparser;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView tvVersion;
    private TextView tvVersionDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvVersion = findViewById(R.id.tv_version);
        tvVersionDetail = findViewById(R.id.tv_version_detail);

        try {
            // Looks up this app's own package with no extra flags; if the lookup fails, fixed
            // version strings are shown instead.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            tvVersion.setText("v" + versionName);
            tvVersionDetail.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            tvVersion.setText("v1.0.0");
            tvVersionDetail.setText("1.0.0");
        }

        initTheme();
    }

    private void initTheme() {
        ThemeManager tm = ThemeManager.getInstance(this);
        int currentColor = tm.getCurrentColor();
        toolbar.setBackgroundColor(currentColor);

        // Only an exact white background gets a black title; every other colour, near-white ones
        // included, gets white.
        int textColor = (currentColor == Color.WHITE) ? Color.BLACK : Color.WHITE;
        toolbar.setTitleTextColor(textColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initTheme();
    }
}
