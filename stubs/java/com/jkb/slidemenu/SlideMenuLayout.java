// Stand-in for the SlideMenu library (com.jkb.slidemenu): a FrameLayout whose side children open over the content as menus.
package com.jkb.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Children with android:layout_gravity start/left are left menus, end/right right menus, and the
 * rest the content. Menus are GONE while closed; an open menu is shown at its side, on top of the
 * content, with the width of this layout minus the slide padding. When only one menu child exists
 * it serves both sides and opens at the side asked for. Slide mode 1001 allows only the left menu,
 * 1002 only the right one. With content toggle, a touch outside the open menu closes it.
 * Menus open only through the toggle methods (allowTogging is kept but drag is not supported).
 */
public class SlideMenuLayout extends FrameLayout {

    private static final int NONE = 0, LEFT = 1, RIGHT = 2;

    private boolean contentToggle;
    private boolean allowTogging;
    private int slideMode;
    private int slidePadding;
    private int openSide = NONE;
    private View openMenu;
    private boolean swallowGesture;

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentToggle(boolean contentToggle) {
        this.contentToggle = contentToggle;
    }

    public void setAllowTogging(boolean allowTogging) {
        this.allowTogging = allowTogging;
    }

    public void setSlideMode(int slideMode) {
        this.slideMode = slideMode;
    }

    public void setSlidePadding(int slidePadding) {
        this.slidePadding = slidePadding;
        requestLayout();
    }

    public void toggleLeftSlide() {
        toggle(LEFT);
    }

    public void toggleRightSlide() {
        toggle(RIGHT);
    }

    public void closeLeftSlide() {
        if (openSide == LEFT) close();
    }

    public void closeRightSlide() {
        if (openSide == RIGHT) close();
    }

    public boolean isLeftSlideOpen() {
        return openSide == LEFT;
    }

    public boolean isRightSlideOpen() {
        return openSide == RIGHT;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (sideOf(child) != NONE) child.setVisibility(GONE);
    }

    private void toggle(int side) {
        if (openSide == side) {
            close();
            return;
        }
        if (slideMode == (side == LEFT ? 1002 : 1001)) return;
        View menu = menuFor(side);
        if (menu == null) return;
        close();
        openSide = side;
        openMenu = menu;
        menu.setVisibility(VISIBLE);
        menu.bringToFront();
        requestLayout();
    }

    private void close() {
        if (openMenu != null) openMenu.setVisibility(GONE);
        openMenu = null;
        openSide = NONE;
    }

    /** The menu child of that side, or the only menu child. */
    private View menuFor(int side) {
        View only = null;
        int menus = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childSide = sideOf(child);
            if (childSide == side) return child;
            if (childSide != NONE) {
                only = child;
                menus++;
            }
        }
        return menus == 1 ? only : null;
    }

    private int sideOf(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) return NONE;
        int horizontal = Gravity.getAbsoluteGravity(gravity, LAYOUT_DIRECTION_LTR) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT ? LEFT : horizontal == Gravity.RIGHT ? RIGHT : NONE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (openMenu != null) {
            openMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (openMenu != null) {
            int x = openSide == LEFT ? 0 : getWidth() - menuWidth();
            openMenu.layout(x, 0, x + menuWidth(), getHeight());
        }
    }

    private int menuWidth() {
        return Math.max(0, getMeasuredWidth() - slidePadding);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swallowGesture = contentToggle && openMenu != null
                    && (ev.getX() < openMenu.getLeft() || ev.getX() >= openMenu.getRight());
            if (swallowGesture) close();
        }
        if (swallowGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) swallowGesture = false;
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
