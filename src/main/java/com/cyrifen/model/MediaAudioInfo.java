package com.cyrifen.model;

import java.io.Serializable;

/**
 * An audio file to play: its shown name and its path.
 */
public class MediaAudioInfo implements Serializable {

    private String displayName;
    private String path;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
