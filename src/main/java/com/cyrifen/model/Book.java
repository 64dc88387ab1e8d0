/*
 * Holds a book record with plain accessors and three derived cover-file paths. All three come from
 * StorageUtil.getCachePath("covers", coverUrl), so changing coverUrl moves the cache file, its
 * folder and its download name together. Serializable lets BookFragment pass a Book as an Intent
 * extra.
 */
package com.cyrifen.model;

import com.cyrifen.utils.StorageUtil;

import java.io.File;
import java.io.Serializable;

/**
 * A book from the book server, stored in r_book.
 */
public class Book implements Serializable {

    private int id;
    private String title;
    private String coverUrl;
    /**
     * The cache-path methods below read only coverUrl, never this field.
     */
    private String ossCoverUrl;
    private int defaultChapterId;
    private String author;
    private String description;
    private int orderIndex;
    private int flag;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getOssCoverUrl() {
        return ossCoverUrl;
    }

    public void setOssCoverUrl(String ossCoverUrl) {
        this.ossCoverUrl = ossCoverUrl;
    }

    public int getDefaultChapterId() {
        return defaultChapterId;
    }

    public void setDefaultChapterId(int defaultChapterId) {
        this.defaultChapterId = defaultChapterId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The cached cover file, named after coverUrl (see StorageUtil.getCachePath).
     */
    public String getCoverCachePath() {
        // Recomputed on each call; the object keeps no path of its own.
        return StorageUtil.getCachePath("covers", coverUrl);
    }

    public String getCoverCacheFolderPath() {
        // File.getParent returns null when the path has no parent part.
        return new File(getCoverCachePath()).getParent();
    }

    /**
     * The name the file is downloaded under; it is renamed to the cache path once complete, so a
     * partial download is never taken for the cached file.
     */
    public String getCoverFileName() {
        // For a cache path ending in "abc.jpg" this gives "abc.jpg.download", in the same folder
        // as the final file.
        return new File(getCoverCachePath()).getName() + ".download";
    }
}
