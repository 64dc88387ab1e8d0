// A small stand-in written for this project for the com.chaychan.library BottomBarLayout, which no
// reachable registry serves: only what MainActivity uses.
package com.chaychan.library;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * One tab of a BottomBarLayout: an icon over a title, drawn normal or selected.
 */
public class BottomBarItem extends LinearLayout {

    private ImageView iconImageView;
    private TextView titleTextView;
    private int normalIcon;
    private int selectedIcon;
    private int titleNormalColor;
    private int titleSelectedColor;

    private BottomBarItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconImageView = new ImageView(context);
        titleTextView = new TextView(context);
        titleTextView.setGravity(Gravity.CENTER);
        addView(iconImageView);
        addView(titleTextView);
    }

    /**
     * Shows the selected icon and title colour, or the normal ones.
     */
    public void setStatus(boolean selected) {
        setSelected(selected);
        iconImageView.setImageResource(selected ? selectedIcon : normalIcon);
        titleTextView.setTextColor(selected ? titleSelectedColor : titleNormalColor);
    }

    public static class Builder {
        private Context context;
        private int titleTextSize = 12;
        private int titleNormalColor;
        private int titleSelectedColor;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title size in sp. */
        public Builder titleTextSize(int titleTextSize) {
            this.titleTextSize = titleTextSize;
            return this;
        }

        /** A colour resource id. */
        public Builder titleNormalColor(int titleNormalColor) {
            this.titleNormalColor = titleNormalColor;
            return this;
        }

        /** A colour resource id. */
        public Builder titleSelectedColor(int titleSelectedColor) {
            this.titleSelectedColor = titleSelectedColor;
            return this;
        }

        public BottomBarItem create(int normalIcon, int selectedIcon, String title) {
            BottomBarItem item = new BottomBarItem(context);
            item.normalIcon = normalIcon;
            item.selectedIcon = selectedIcon;
            item.titleNormalColor = ContextCompat.getColor(context, titleNormalColor);
            item.titleSelectedColor = ContextCompat.getColor(context, titleSelectedColor);
            item.titleTextView.setTextSize(titleTextSize);
            item.titleTextView.setText(title);
            item.setStatus(false);
            return item;
        }
    }
}
