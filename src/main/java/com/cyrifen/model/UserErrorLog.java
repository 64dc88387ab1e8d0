/*
 * Holds one error-log entry in eleven fields with plain accessors. It carries the same device
 * fields as UserAccessLog, without totalRomSize, but has no userId or channel. Nothing here
 * removes a row from t_error_log; this class only holds the values.
 */
package com.cyrifen.model;

/**
 * An error log kept in t_error_log until the log backend accepts it.
 */
public class UserErrorLog {

    /**
     * A String key, like DownloadItem.taskId; nothing in this class generates it.
     */
    private String logId;
    /**
     * errorMsg and errorFrom are free text and are stored exactly as given.
     */
    private String errorMsg;
    private String errorFrom;
    private String remark;
    private String androidId;
    private String appVersion;
    private String deviceBrand;
    private String deviceModel;
    /**
     * The only numeric field; all the others are Strings.
     */
    private long availRomSize;
    private String language;
    private String androidVersion;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorFrom() {
        return errorFrom;
    }

    public void setErrorFrom(String errorFrom) {
        this.errorFrom = errorFrom;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public long getAvailRomSize() {
        return availRomSize;
    }

    public void setAvailRomSize(long availRomSize) {
        this.availRomSize = availRomSize;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }
}
