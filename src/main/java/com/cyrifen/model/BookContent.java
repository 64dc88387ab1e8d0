package com.cyrifen.model;

import com.cyrifen.utils.StorageUtil;

import java.io.File;
import java.io.Serializable;

/**
 * One paragraph of a chapter: text, an optional voice file and an optional picture.
 */
public class BookContent implements Serializable {

    private int id;
    private int chapterId;
    private String subTitle;
    private String content;
    private String voiceUrl;
    private String imageUrl;
    private String ossImageUrl;
    private Double imageWidthPercentage;
    private boolean playing;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOssImageUrl() {
        return ossImageUrl;
    }

    public void setOssImageUrl(String ossImageUrl) {
        this.ossImageUrl = ossImageUrl;
    }

    public Double getImageWidthPercentage() {
        return imageWidthPercentage;
    }

    public void setImageWidthPercentage(Double imageWidthPercentage) {
        this.imageWidthPercentage = imageWidthPercentage;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * The cached voice file, named after voiceUrl (see StorageUtil.getCachePath).
     */
    public String getVoiceCachePath() {
        return StorageUtil.getCachePath("voices", voiceUrl);
    }

    public String getVoiceCacheFolderPath() {
        return new File(getVoiceCachePath()).getParent();
    }

    /**
     * The name the file is downloaded under; it is renamed to the cache path once complete, so a
     * partial download is never taken for the cached file.
     */
    public String getVoiceFileName() {
        return new File(getVoiceCachePath()).getName() + ".download";
    }
}
