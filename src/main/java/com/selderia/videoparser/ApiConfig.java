/*
 * Gson fills apiUrl from the JSON key of the same name.
 */
package com.selderia.videoparser;

public class ApiConfig {
    private String apiUrl;

    public String getApiUrl() {
        return apiUrl;
    }
}
