// Stand-in for the SwipeSelector library (com.roughike.swipeselector): shows one item at a time; swipe or tap a side to move.
package com.roughike.swipeselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the selected item's title and description with arrows at the sides. A horizontal fling,
 * or a tap on the left or right third, selects the previous or next item. Every change of the
 * selection after setItems (including selectItemWithValue) is reported to the listener.
 */
public class SwipeSelector extends LinearLayout {

    private final TextView leftArrow, rightArrow, titleView, descriptionView;
    private final GestureDetector gestures;
    private SwipeItem[] items = new SwipeItem[0];
    private int selected;
    private OnSwipeItemSelectedListener listener;

    public SwipeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftArrow = arrow(context, "\u2039");
        LinearLayout middle = new LinearLayout(context);
        middle.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(12);
        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
        descriptionView.setTextSize(16);
        middle.addView(titleView);
        middle.addView(descriptionView);
        addView(middle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightArrow = arrow(context, "\u203a");
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap anywhere in the outer thirds moves the selection in this stub; the
                // library's SwipeSelector moves only on a tap of its arrow buttons or a swipe of
                // its ViewPager.
                if (e.getX() < getWidth() / 3f) move(-1);
                else if (e.getX() > getWidth() * 2 / 3f) move(1);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                move(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
        show();
    }

    private TextView arrow(Context context, String text) {
        TextView arrow = new TextView(context);
        arrow.setText(text);
        arrow.setTextSize(28);
        arrow.setPadding(16, 0, 16, 0);
        addView(arrow);
        return arrow;
    }

    /** Shows the first item; the listener is not called. */
    public void setItems(SwipeItem... items) {
        this.items = items;
        selected = 0;
        show();
    }

    public SwipeItem getSelectedItem() {
        return items.length == 0 ? null : items[selected];
    }

    /**
     * A value that no item holds leaves the selection as it is in this stub, while the library's
     * selectItemWithValue throws IllegalArgumentException.
     */
    public void selectItemWithValue(Object value) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].value == null ? value == null : items[i].value.equals(value)) {
                select(i);
                return;
            }
        }
    }

    public void setOnItemSelectedListener(OnSwipeItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    private void move(int delta) {
        int i = selected + delta;
        if (i >= 0 && i < items.length) select(i);
    }

    private void select(int index) {
        if (index == selected) return;
        selected = index;
        show();
        if (listener != null) listener.onItemSelected(items[selected]);
    }

    private void show() {
        SwipeItem item = getSelectedItem();
        titleView.setText(item == null ? "" : item.title);
        descriptionView.setText(item == null ? "" : item.description);
        leftArrow.setVisibility(selected > 0 ? VISIBLE : INVISIBLE);
        rightArrow.setVisibility(selected < items.length - 1 ? VISIBLE : INVISIBLE);
    }
}
