/*
 * Shows a bundled QR image under a themed toolbar whose back arrow closes the screen. Tapping the
 * image opens FullScreenImageActivity with the address of a remote copy and a sub-folder name,
 * which that screen loads and saves into. The toolbar colour follows ThemeManager and is reapplied
 * in each onResume.
 */
package com.selderia.videoparser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DonateActivity extends AppCompatActivity {

    private ImageView ivQrcode;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        ivQrcode = findViewById(R.id.iv_qrcode);
        // The small view shows the local drawable; only the full-screen screen fetches the image
        // over the network.
        ivQrcode.setImageResource(R.drawable.pay);

        // 查看大图保存
        ivQrcode.setOnClickListener(v -> {
            Intent intent = new Intent(this, FullScreenImageActivity.class);
            intent.putExtra(FullScreenImageActivity.EXTRA_IMAGE_URL, "https://images.example/link/pay.jpg");
            // Becomes the sub-folder under the save directory that FullScreenImageActivity builds
            // for the download.
            intent.putExtra(FullScreenImageActivity.EXTRA_SUB_FOLDER, "赞助二维码保存");
            startActivity(intent);
        });

        initTheme();
    }

    private void initTheme() {
        ThemeManager tm = ThemeManager.getInstance(this);
        int currentColor = tm.getCurrentColor();
        toolbar.setBackgroundColor(currentColor);
        int textColor = (currentColor == Color.WHITE) ? Color.BLACK : Color.WHITE;
        toolbar.setTitleTextColor(textColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initTheme();
    }
}
