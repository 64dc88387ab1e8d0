// A small stand-in written for this project for the com.chaychan.library BottomBarLayout, which no
// reachable registry serves: only what MainActivity uses.
package com.chaychan.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of BottomBarItems of equal width. The first item starts selected; a click
 * selects an item and tells the listener.
 */
public class BottomBarLayout extends LinearLayout {

    private List<BottomBarItem> itemList = new ArrayList<>();
    private int currentPosition = 0;
    private OnItemSelectedListener onItemSelectedListener;

    public BottomBarLayout(Context context) {
        this(context, null);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(BottomBarItem item) {
        final int position = itemList.size();
        itemList.add(item);
        addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        item.setStatus(position == currentPosition);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(position);
            }
        });
    }

    private void selectItem(int position) {
        int previousPosition = currentPosition;
        currentPosition = position;
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).setStatus(i == position);
        }
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(itemList.get(position), previousPosition, position);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(BottomBarItem bottomBarItem, int previousPosition, int currentPosition);
    }
}
