/*
 * Wraps one shared OkHttpClient in a static get that runs a GET request synchronously on the
 * caller's thread and returns the response body as a string.
 */
package com.selderia.videoparser;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking GET helper for the parse, update and feedback requests. Callers run it off the main
 * thread.
 */
public class HttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns the body as text. A failed request or a non-2xx status throws, with a message the
     * callers show.
     */
    public static String get(String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response on every path, the thrown non-2xx case included,
        // so the connection is released.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        }
    }
}
