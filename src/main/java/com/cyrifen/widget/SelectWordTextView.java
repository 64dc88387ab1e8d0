package com.cyrifen.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that reports the word under a tap to its OnClickWordListener; x and y are inside
 * the view. A tap on no letter reports a blank word.
 */
public class SelectWordTextView extends AppCompatTextView {

    private OnClickWordListener onClickWordListener;

    public SelectWordTextView(Context context) {
        super(context);
    }

    public SelectWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectWordTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClickWordListener(OnClickWordListener onClickWordListener) {
        this.onClickWordListener = onClickWordListener;
    }

    /**
     * Always consumes the touch, so the ACTION_UP of a tap comes back here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onClickWordListener != null) {
            float x = event.getX();
            float y = event.getY();
            onClickWordListener.onClickWord(getWordAt(x, y), this, x, y);
        }
        return true;
    }

    private String getWordAt(float x, float y) {
        CharSequence text = getText();
        Layout layout = getLayout();
        if (text == null || layout == null || text.length() == 0) {
            return "";
        }
        float lineX = x - getTotalPaddingLeft() + getScrollX();
        int line = layout.getLineForVertical((int) (y - getTotalPaddingTop() + getScrollY()));
        if (lineX < layout.getLineLeft(line) || lineX > layout.getLineRight(line)) {
            return "";
        }
        // getOffsetForPosition gives the nearest gap between characters; the character under
        // the touch is the one that starts left of the touch.
        int offset = getOffsetForPosition(x, y);
        if (offset > 0 && (offset >= text.length() || layout.getPrimaryHorizontal(offset) > lineX)) {
            offset--;
        }
        if (offset < 0 || !Character.isLetter(text.charAt(offset))) {
            return "";
        }
        int start = offset;
        int end = offset + 1;
        while (start > 0 && Character.isLetter(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && Character.isLetter(text.charAt(end))) {
            end++;
        }
        return text.subSequence(start, end).toString();
    }
}
