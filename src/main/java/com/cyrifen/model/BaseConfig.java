/*
 * Holds one key and its string value, plus a modification time; the setters store values exactly
 * as given.
 */
package com.cyrifen.model;

/**
 * A key-value row of t_base_config.
 */
public class BaseConfig {

    private String configId;
    /**
     * Always text; MultiLanguageUtil parses it as an int.
     */
    private String configValue;
    private long lastModified;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
