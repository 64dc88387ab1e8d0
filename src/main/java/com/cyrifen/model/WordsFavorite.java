/*
 * Mutable record of one saved word and where it came from: book title, chapter id, paragraph id,
 * its meaning and a long timestamp. Setters store values as given, with no validation or copying.
 */
package com.cyrifen.model;

/**
 * A word saved from a paragraph of a book, stored in r_words_favorite.
 */
public class WordsFavorite {

    private String word;
    private String bookTitle;
    /**
     * Int id of the chapter the word was saved from; it stays 0 until the setter runs.
     */
    private int bookChapterId;
    private String meaning;
    /**
     * Int id of the paragraph the word was saved from; like the chapter id, it defaults to 0.
     */
    private int bookContentId;
    private long lastModified;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public int getBookChapterId() {
        return bookChapterId;
    }

    public void setBookChapterId(int bookChapterId) {
        this.bookChapterId = bookChapterId;
    }

    public String getMeaning() {
        return meaning;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public int getBookContentId() {
        return bookContentId;
    }

    public void setBookContentId(int bookContentId) {
        this.bookContentId = bookContentId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
