/*
 * Keeps one process-wide theme color. The first getInstance call reads it from private
 * preferences, defaulting to white. setCurrentColor updates the cached value and then writes it
 * back with apply, so later getCurrentColor calls see the new color at once.
 */
package com.selderia.videoparser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class ThemeManager {
    private static final String PREFS_NAME = "app_theme_prefs";
    private static final String KEY_THEME_COLOR = "theme_color";
    private static ThemeManager instance;
    private int currentColor;

    private ThemeManager(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        currentColor = p.getInt(KEY_THEME_COLOR, Color.WHITE);
    }

    public static ThemeManager getInstance(Context ctx) {
        if (instance == null) {
            // Only the application context reaches the constructor, which reads preferences once
            // and keeps no context afterwards.
            instance = new ThemeManager(ctx.getApplicationContext());
        }
        return instance;
    }

    public int getCurrentColor() { return currentColor; }

    public void setCurrentColor(int color, Context ctx) {
        currentColor = color;
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_THEME_COLOR, color)
                .apply();
    }
}
