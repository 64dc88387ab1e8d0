package com.cyrifen.model;

import com.cyrifen.utils.StorageUtil;

import java.io.File;
import java.io.Serializable;

/**
 * The reading position of one book, stored in r_book_history.
 */
public class BookHistory implements Serializable {

    private String id;
    private int bookId;
    private String title;
    private String coverUrl;
    private int totalChapters;
    private int chapterId;
    private int contentId;
    private int contentIndex;
    private long lastModified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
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

    public int getTotalChapters() {
        return totalChapters;
    }

    public void setTotalChapters(int totalChapters) {
        this.totalChapters = totalChapters;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public int getContentIndex() {
        return contentIndex;
    }

    public void setContentIndex(int contentIndex) {
        this.contentIndex = contentIndex;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The cached cover file, named after coverUrl (see StorageUtil.getCachePath).
     */
    public String getCoverCachePath() {
        return StorageUtil.getCachePath("covers", coverUrl);
    }

    public String getCoverCacheFolderPath() {
        return new File(getCoverCachePath()).getParent();
    }

    /**
     * The name the file is downloaded under; it is renamed to the cache path once complete, so a
     * partial download is never taken for the cached file.
     */
    public String getCoverFileName() {
        return new File(getCoverCachePath()).getName() + ".download";
    }
}
