/*
 * Stand-in for AndroidSwipeLayout (not served by any registry here): only the members this app
 * calls.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The first child is the bottom view and the last child the surface. A sideways drag to the left
 * slides the surface off the bottom view and shows it; a drag past half its width leaves it open.
 */
public class SwipeLayout extends FrameLayout {
    private final int mTouchSlop;
    private boolean mSwipeEnabled = true;
    private boolean mDragging;
    private float mDownX;
    private float mStartTranslation;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getBottomView() != null) getBottomView().setVisibility(INVISIBLE);
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    /**
     * The surface jumps straight to its open position here, with no animation, unlike the library,
     * where open() and close() slide smoothly by default.
     */
    public void open() {
        moveSurface(-getBottomView().getWidth());
    }

    public void close() {
        moveSurface(0);
    }

    private void moveSurface(float translation) {
        if (getBottomView() == null) return;
        float limit = -getBottomView().getWidth();
        translation = Math.max(limit, Math.min(0, translation));
        getSurfaceView().setTranslationX(translation);
        getBottomView().setVisibility(translation < 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled || getBottomView() == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mStartTranslation = getSurfaceView().getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled || getBottomView() == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mStartTranslation = getSurfaceView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveSurface(mStartTranslation + event.getX() - mDownX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (getSurfaceView().getTranslationX() < -getBottomView().getWidth() / 2f) open();
                else close();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
