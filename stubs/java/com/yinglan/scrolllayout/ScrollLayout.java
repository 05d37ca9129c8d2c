// Stand-in for the ScrollLayout library (com.yinglan.scrolllayout.ScrollLayout), written for this app: a sliding
// bottom panel. Its content (the children) scrolls so that the content's top edge sits at one of three places:
// OPENED minOffset below the layout's top, CLOSED maxOffset above its bottom, EXIT exitOffset above its bottom
// (a negative exitOffset hides the content below the edge). Vertical drags that start on the content and that no
// child can scroll move it, and on release it settles at the nearest place. The listener's progress is 0 at OPENED,
// 1 at CLOSED, and goes from 0 to -1 between CLOSED and EXIT.
package com.yinglan.scrolllayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ScrollLayout extends FrameLayout {
    public enum Status {
        EXIT, OPENED, CLOSED
    }

    public interface OnScrollChangedListener {
        void onScrollProgressChanged(float currentProgress);

        void onScrollFinished(Status currentStatus);

        /**
         * Not called by this stand-in (it has no scrolling child of its own).
         */
        void onChildScroll(int top);
    }

    private final int touchSlop;
    private int minOffset;
    private int maxOffset;
    private int exitOffset;
    private boolean isSupportExit;
    private Status currentStatus = Status.CLOSED;
    private OnScrollChangedListener listener;
    private ValueAnimator animator;
    private float downX;
    private float downY;
    private float lastY;
    private boolean dragging;

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The app fades the background with getBackground().setAlpha: a dimming black unless the layout sets one.
        if (getBackground() == null) {
            setBackgroundColor(Color.BLACK);
        } else {
            getBackground().mutate();
        }
    }

    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void setExitOffset(int exitOffset) {
        this.exitOffset = exitOffset;
    }

    public void setIsSupportExit(boolean isSupportExit) {
        this.isSupportExit = isSupportExit;
    }

    /**
     * Horizontal drags always stay with the children here; only vertical ones move the panel.
     */
    public void setAllowHorizontalScroll(boolean allow) {
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    public Status getCurrentStatus() {
        return currentStatus;
    }

    public void setToOpen() {
        jumpTo(Status.OPENED);
    }

    public void setToExit() {
        jumpTo(Status.EXIT);
    }

    public void scrollToOpen() {
        animateTo(Status.OPENED);
    }

    public void scrollToExit() {
        animateTo(Status.EXIT);
    }

    private int topOf(Status status) {
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        if (status == Status.OPENED) {
            return minOffset;
        }
        return height - (status == Status.CLOSED ? maxOffset : exitOffset);
    }

    private int contentTop() {
        return -getScrollY();
    }

    private void moveTo(int top) {
        scrollTo(0, -top);
        if (listener == null) {
            return;
        }
        int open = topOf(Status.OPENED);
        int closed = topOf(Status.CLOSED);
        int exit = topOf(Status.EXIT);
        if (top <= closed) {
            listener.onScrollProgressChanged(closed == open ? 0 : (float) (top - open) / (closed - open));
        } else {
            listener.onScrollProgressChanged(exit == closed ? 0 : -(float) (top - closed) / (exit - closed));
        }
    }

    private void finish(Status status) {
        currentStatus = status;
        if (listener != null) {
            listener.onScrollFinished(status);
        }
    }

    private void jumpTo(Status status) {
        if (animator != null) {
            animator.cancel();
        }
        moveTo(topOf(status));
        finish(status);
    }

    private void animateTo(Status status) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(contentTop(), topOf(status));
        animator.setDuration(300);
        animator.addUpdateListener(animation -> moveTo((int) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    finish(status);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (animator == null || !animator.isRunning()) {
            moveTo(topOf(currentStatus));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dy = ev.getY() - downY;
            if (downY >= contentTop() && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)
                    && !childCanScroll(dy > 0 ? -1 : 1)) {
                dragging = true;
                lastY = ev.getY();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches above the content fall through to the views below.
                lastY = ev.getY();
                return ev.getY() >= contentTop();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    int bottom = topOf(isSupportExit ? Status.EXIT : Status.CLOSED);
                    int top = Math.round(contentTop() + ev.getY() - lastY);
                    moveTo(Math.max(topOf(Status.OPENED), Math.min(bottom, top)));
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    animateTo(nearestStatus());
                }
                return true;
            default:
                return true;
        }
    }

    private Status nearestStatus() {
        Status nearest = Status.OPENED;
        for (Status status : Status.values()) {
            if ((isSupportExit || status != Status.EXIT)
                    && Math.abs(topOf(status) - contentTop()) < Math.abs(topOf(nearest) - contentTop())) {
                nearest = status;
            }
        }
        return nearest;
    }

    /**
     * Whether a view under the touch-down point can scroll its own content in that direction.
     */
    private boolean childCanScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            if (canScroll(getChildAt(i), downX + getScrollX(), downY + getScrollY(), direction)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canScroll(View view, float x, float y, int direction) {
        if (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y >= view.getBottom()) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), x - view.getLeft() + view.getScrollX(),
                        y - view.getTop() + view.getScrollY(), direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
