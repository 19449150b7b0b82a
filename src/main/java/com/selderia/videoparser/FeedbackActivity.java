/*
 * Sends the contact and feedback text as URL-encoded query parameters through HttpUtil.get on a
 * background thread, behind a progress dialog the user can't cancel. A reply of exactly success,
 * surrounding whitespace ignored, shows a thank-you note, clears both fields and starts a
 * 30-second cooldown; any other reply, or an exception, shows a failure note. The cooldown
 * disables the button and counts down on the main-thread handler, and onDestroy stops it and
 * dismisses any open dialog.
 */
package com.selderia.videoparser;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.URLEncoder;

public class FeedbackActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText etContact;
    private EditText etContent;
    private Button btnSubmit;
    private TextView tvStatus;
    /**
     * Kept alongside the disabled button, so a submit during the cooldown is refused with a toast.
     */
    private boolean isCooldown = false;
    private int cooldownSeconds = 30;
    /**
     * The no-argument constructor binds to the looper of the thread creating the activity, the
     * main thread, so countdown ticks run on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable cooldownRunnable;
    /**
     * Captured after inflation so the label can be restored when the cooldown ends.
     */
    private String originalButtonText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        etContact = findViewById(R.id.et_contact);
        etContent = findViewById(R.id.et_content);
        btnSubmit = findViewById(R.id.btn_submit);
        tvStatus = findViewById(R.id.tv_status);

        originalButtonText = btnSubmit.getText().toString();

        btnSubmit.setOnClickListener(v -> submitFeedback());

        initTheme();
    }

    private void initTheme() {
        ThemeManager tm = ThemeManager.getInstance(this);
        int currentColor = tm.getCurrentColor();
        toolbar.setBackgroundColor(currentColor);
        int textColor = (currentColor == Color.WHITE) ? Color.BLACK : Color.WHITE;
        toolbar.setTitleTextColor(textColor);
    }

    private void submitFeedback() {
        if (isCooldown) {
            Toast.makeText(this, "请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        String contact = etContact.getText().toString().trim();
        // Only the content is required; an empty contact is still sent.
        String content = etContent.getText().toString().trim();

        if (content.isEmpty()) {
            Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示加载弹窗
        progressDialog = ProgressDialog.show(this, "提交中",
                "正在提交反馈，请稍候...", true, false);

        new Thread(() -> {
            try {
                // URLEncoder with UTF-8 turns spaces into + and escapes & and =, so user text
                // can't split the query.
                String urlStr = "https://config.example/feedback.php?contact="
                        + URLEncoder.encode(contact, "UTF-8")
                        + "&content=" + URLEncoder.encode(content, "UTF-8");
                String result = HttpUtil.get(urlStr);
                // The dialog can't be cancelled, so every path below dismisses it on the UI
                // thread, unless the screen is destroyed first and onDestroy has done so.
                runOnUiThread(() -> {
                    // Skips all view work once the activity is destroyed, since the request may
                    // finish after the user has left.
                    if (isDestroyed()) return;
                    progressDialog.dismiss();
                    // A null result counts as failure, as does any reply other than success.
                    if (result != null && "success".equals(result.trim())) {
                        startCooldown();
                        tvStatus.setText("感谢你的反馈，我们会尽快处理！");
                        tvStatus.setTextColor(Color.parseColor("#4CAF50"));
                        // 清空输入框
                        etContact.setText("");
                        etContent.setText("");
                    } else {
                        tvStatus.setText("提交失败，请稍后重试");
                        tvStatus.setTextColor(Color.parseColor("#E53935"));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    progressDialog.dismiss();
                    tvStatus.setText("提交失败：" + e.getMessage());
                    tvStatus.setTextColor(Color.parseColor("#E53935"));
                });
            }
        }).start();
    }

    /**
     * Starts at 30 and shows it; each tick a second later decrements and shows the new value, so
     * the label runs from 30 down to 1, and the tick that reaches 0 re-enables the button about 30
     * seconds after the start.
     */
    private void startCooldown() {
        isCooldown = true;
        btnSubmit.setEnabled(false);
        cooldownSeconds = 30;
        updateButtonText();

        cooldownRunnable = new Runnable() {
            @Override
            public void run() {
                cooldownSeconds--;
                if (cooldownSeconds > 0) {
                    updateButtonText();
                    handler.postDelayed(this, 1000);
                } else {
                    isCooldown = false;
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText(originalButtonText);
                }
            }
        };
        // The first tick is delayed as well, so 30 stays on screen for a full second.
        handler.postDelayed(cooldownRunnable, 1000);
    }

    private void updateButtonText() {
        btnSubmit.setText("如需再次提交请等待 " + cooldownSeconds + " 秒");
    }

    @Override
    protected void onResume() {
        super.onResume();
        initTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null && cooldownRunnable != null) {
            // Drops a pending tick so it doesn't run against a destroyed screen.
            handler.removeCallbacks(cooldownRunnable);
        }
        // A submit still running would otherwise leave its dialog on the destroyed screen.
        if (progressDialog != null) progressDialog.dismiss();
    }
}
