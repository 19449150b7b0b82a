/*
 * App-wide tap debounce: canClick passes only when a second or more has passed since the last
 * accepted call, and records that time.
 */
package com.selderia.videoparser;

public class ClickGuard {
    private static long lastClickTime = 0;
    private static final long MIN_INTERVAL = 1000;

    public static boolean canClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
