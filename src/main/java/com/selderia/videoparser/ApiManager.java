/*
 * Fetches a JSON config on a new background thread, parses it with Gson into ApiConfig and keeps
 * its address in a static field. The outcome is posted to the main thread as onSuccess or
 * onFailed, so the listener can touch views. getApi returns the value stored by the last
 * successful fetch, or the initial value before one.
 */
package com.selderia.videoparser;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiManager {
    public static final String CONFIG_URL = "https://config.example/api_config.php";
    /**
     * Shared by all calls: written by the worker thread, read through getApi.
     */
    private static String realApiUrl = "";

    public interface OnApiFetchedListener {
        void onSuccess(String api);
        void onFailed();
    }

    public static void fetchApi(OnApiFetchedListener listener) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(CONFIG_URL);
                conn = (HttpURLConnection) url.openConnection();
                // A connect or read taking longer than 5 seconds throws, which is reported as
                // onFailed.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();

                ApiConfig config = new Gson().fromJson(result.toString(), ApiConfig.class);
                // An empty body makes Gson return null and malformed JSON throws, so both end in
                // onFailed; JSON without apiUrl still succeeds, with a null address.
                realApiUrl = config.getApiUrl();

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onSuccess(realApiUrl);
                    }
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onFailed();
                    }
                });
            } finally {
                // Releases the connection and, on a failed read, the stream the reader holds.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    public static String getApi() {
        return realApiUrl;
    }
}
