/*
 * A callback that receives the clicked text, its SelectWordTextView and the x and y coordinates.
 */
package com.cyrifen.widget;

public interface OnClickWordListener {
    void onClickWord(String text, SelectWordTextView textView, float x, float y);
}
