/*
 * Holds one access-log entry in twelve fields with plain getters and setters and no logic. It
 * shares its device fields with UserErrorLog, but it alone carries userId, channel and
 * totalRomSize.
 */
package com.cyrifen.model;

/**
 * An access log posted as JSON to the log backend.
 */
public class UserAccessLog {

    /**
     * userId and androidId are separate fields, so an entry can carry either one or both.
     */
    private String userId;
    private String androidId;
    /**
     * Any string is stored here as given; nothing in this class checks its format.
     */
    private String actionKey;
    private String remark;
    private String channel;
    private String appVersion;
    private String deviceBrand;
    private String deviceModel;
    /**
     * The only long fields are the two storage sizes; this class sets no unit for them.
     */
    private long totalRomSize;
    private long availRomSize;
    /**
     * language and androidVersion are plain strings; nothing here fills them from the device.
     */
    private String language;
    private String androidVersion;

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

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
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

    public long getTotalRomSize() {
        return totalRomSize;
    }

    public void setTotalRomSize(long totalRomSize) {
        this.totalRomSize = totalRomSize;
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
