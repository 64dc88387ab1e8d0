/*
 * Holds one download-log entry in nine fields. Every field is a String, including progressStatus
 * and fileSize, which DownloadItem keeps as int and long. The accessors only get and set.
 */
package com.cyrifen.model;

/**
 * A download log posted as JSON to the log backend.
 */
public class UserDownloadLog {

    private String userId;
    private String androidId;
    /**
     * A String, matching DownloadItem.taskId, so the same value can be copied across unchanged.
     */
    private String taskId;
    /**
     * fromUrl and downloadUrl are separate, so a log can record two different addresses for one
     * task.
     */
    private String fromUrl;
    private String downloadUrl;
    private String progressStatus;
    private String fileSize;
    /**
     * A String here, though DownloadItem.sourceType is an int.
     */
    private String sourceType;
    private String appVersion;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFromUrl() {
        return fromUrl;
    }

    public void setFromUrl(String fromUrl) {
        this.fromUrl = fromUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(String progressStatus) {
        this.progressStatus = progressStatus;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
