/*
 * Getter-only holder for a version string, download URL, update notes and an int forceUpdate
 * value.
 */
package com.selderia.videoparser;

public class UpdateBean {
    private String version;
    private String downloadUrl;
    private String updateInfo;
    private int forceUpdate;

    public int getForceUpdate() { return forceUpdate; }
    public String getVersion() { return version; }
    public String getUpdateInfo() { return updateInfo; }
    public String getDownloadUrl() { return downloadUrl; }
}
