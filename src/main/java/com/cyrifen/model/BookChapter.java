/*
 * Holds a chapter record with plain getters and setters and no logic.
 */
package com.cyrifen.model;

/**
 * A chapter of a book, stored in r_book_chapter. Status 2 means the chapter has no content.
 */
public class BookChapter {

    private int id;
    private String title;
    /**
     * Links the chapter to its book by id only; no Book object is referenced.
     */
    private int bookId;
    private int orderIndex;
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

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
