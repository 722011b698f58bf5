/*
 * Lays out a two-child sliding menu. The first child is measured at three quarters of the width
 * and pinned at the left edge. The second child fills the whole size and is placed at offset 0, or
 * at the menu's width while shown. toggleMenu flips mMenuShown, shows or hides the menu and
 * requests a layout, and onLayout reads the flag to place the content.
 */
package com.evdafen.kuaifit_android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Root of activity_main: the menu is its first child and the content its second. While the menu
 * is shown, the content slides right by the menu's width.
 */
public class MainLayout extends ViewGroup {

    private boolean mMenuShown = false;

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Hidden at start to match mMenuShown being false.
        getMenu().setVisibility(View.GONE);
    }

    private View getMenu() {
        return getChildAt(0);
    }

    private View getContent() {
        return getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are used whatever the mode, so the layout takes all the space it is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a 1080-pixel width gives an 810-pixel menu, so the shown content starts at x =
        // 810 and runs past the right edge.
        getMenu().measure(MeasureSpec.makeMeasureSpec(width * 3 / 4, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        getContent().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int menuWidth = getMenu().getMeasuredWidth();
        int offset = mMenuShown ? menuWidth : 0;
        getMenu().layout(0, 0, menuWidth, bottom - top);
        getContent().layout(offset, 0, offset + right - left, bottom - top);
    }

    public void toggleMenu() {
        mMenuShown = !mMenuShown;
        getMenu().setVisibility(mMenuShown ? View.VISIBLE : View.GONE);
        requestLayout();
    }

    public boolean isMenuShown() {
        return mMenuShown;
    }
}
