/*
 * Plain holder for one dictionary entry: the word, its meaning, a free remark and a long
 * timestamp. Each is read and written through a getter and setter with no checks, so null strings
 * pass through unchanged.
 */
package com.cyrifen.model;

/**
 * A looked-up word and its meaning, cached in r_words.
 */
public class Word {

    private String word;
    private String meaning;
    private String remark;
    private long lastModified;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getMeaning() {
        return meaning;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
