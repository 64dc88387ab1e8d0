/*
 * A text view that is made focusable in every constructor and reports itself as focused at all
 * times. TextView runs marquee scrolling only for a focused or selected view, so this view can
 * scroll without real input focus.
 */
package com.cyrifen.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoMarqueeTextView extends AppCompatTextView {
    public AutoMarqueeTextView(Context context) {
        super(context);
        setFocusable(true);
    }

    public AutoMarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
    }

    public AutoMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }


    /**
     * Returns true regardless of actual focus, so several of these views can scroll at once.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
