/*
 * Holds one download task in fourteen fields, each with a plain getter and setter and no
 * validation. Unlike Book it is not Serializable. UserDownloadLog stores several of the same
 * facts, but every field there is a String.
 */
package com.cyrifen.model;

/**
 * A download task row of t_download_task.
 */
public class DownloadItem {

    /**
     * A String key, unlike the int ids of Book and BookChapter.
     */
    private String taskId;
    private String url;
    private int sourceType;
    private String urlTag;
    private String qualityLabel;
    /**
     * A long here, but UserDownloadLog.fileSize is a String, so copying between them needs
     * conversion.
     */
    private long fileSize;
    /**
     * Both bitrate and frequency are text, so any numeric use has to parse them first.
     */
    private String bitrate;
    private String frequency;
    /**
     * The path and outputName are stored separately; nothing in this class joins or checks them.
     */
    private String outputFilePath;
    private String outputName;
    /**
     * An int here, but UserDownloadLog.progressStatus is a String.
     */
    private int progressStatus;
    /**
     * Neither timestamp is set automatically; callers fill createTime and lastModified themselves.
     */
    private long createTime;
    private long lastModified;
    private int taskType;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getUrlTag() {
        return urlTag;
    }

    public void setUrlTag(String urlTag) {
        this.urlTag = urlTag;
    }

    public String getQualityLabel() {
        return qualityLabel;
    }

    public void setQualityLabel(String qualityLabel) {
        this.qualityLabel = qualityLabel;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public int getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(int progressStatus) {
        this.progressStatus = progressStatus;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }
}
