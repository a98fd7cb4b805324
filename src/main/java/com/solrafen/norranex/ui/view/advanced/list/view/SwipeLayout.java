/*
 * A FrameLayout whose top-most child is moved down with translationY to uncover the first child,
 * following the finger. onInterceptTouchEvent watches for a downward, mostly vertical move past
 * the touch slop that no SwipeDenier refuses. Once it claims the gesture, onTouchEvent moves the
 * surface within the bottom view's height and decides on release whether to open or close. Status
 * tracks closed, mid-drag and open, and an open layout intercepts nothing until close() is called.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-down layout: the last child (the surface) is dragged down to show the first child (the
 * bottom view) under it. Released past half the bottom view's height the layout opens and stays
 * open until close() is called; released earlier it closes again.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Asked before a drag starts; true keeps the surface where it is.
     */
    public interface SwipeDenier {
        boolean shouldDenySwipe(MotionEvent event);
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        /**
         * leftOffset is always 0 here; topOffset is the surface's translation in pixels.
         */
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        /**
         * Called with 0 for both velocities, since no velocity is tracked.
         */
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum Status {
        CLOSE, MIDDLE, OPEN
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final List<SwipeDenier> swipeDeniers = new ArrayList<>();
    /**
     * Distance in pixels a finger must move before a drag starts, taken from the system's
     * ViewConfiguration.
     */
    private final int touchSlop;
    private boolean swipeEnabled = true;
    /**
     * True from the move that starts a drag until the finger lifts or the gesture is cancelled.
     */
    private boolean dragging = false;
    /**
     * Position of the last ACTION_DOWN, which is the origin of every drag offset.
     */
    private float downX;
    private float downY;
    /**
     * CLOSE at rest, MIDDLE while the surface is partly down, OPEN after open(). open() and
     * close() do nothing when the layout is already in their target state.
     */
    private Status status = Status.CLOSE;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void addSwipeDenier(SwipeDenier denier) {
        swipeDeniers.add(denier);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    private View getSurfaceView() {
        // Needs at least two children; with one child or none there is no surface and no swipe.
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    /**
     * The bottom view's height is how far the surface may move and sets the open threshold. It is
     * 0 when there is no bottom view or the view is not laid out yet.
     */
    private int getDragDistance() {
        View bottom = getChildCount() > 1 ? getChildAt(0) : null;
        return bottom == null ? 0 : bottom.getHeight();
    }

    /**
     * A refusal from any one denier is enough to block the drag.
     */
    private boolean isDenied(MotionEvent event) {
        for (SwipeDenier denier : swipeDeniers) {
            if (denier.shouldDenySwipe(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is disabled, there is no surface or the layout is already open, the default
        // handling applies and no drag can start.
        if (!swipeEnabled || getSurfaceView() == null || status == Status.OPEN) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Each new gesture starts undragged.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                // Only a downward, mostly vertical move starts a drag.
                if (!dragging && dy > touchSlop && Math.abs(dy) > Math.abs(dx) && !isDenied(ev)) {
                    dragging = true;
                    for (SwipeListener listener : swipeListeners) {
                        listener.onStartOpen(this);
                    }
                }
                break;
            default:
                break;
        }
        // Returning true once dragging takes the rest of the gesture from the children, so later
        // events reach onTouchEvent.
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events only get here while a drag is active; otherwise normal FrameLayout handling
        // applies.
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        View surface = getSurfaceView();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Clamped to 0 through the bottom height. With a 200 px bottom view, a 250 px pull
                // gives 200 and an upward move gives 0.
                int top = (int) Math.max(0, Math.min(event.getY() - downY, getDragDistance()));
                surface.setTranslationY(top);
                // Back at 0 the status returns to CLOSE, so a later close() does nothing and fires
                // no close callbacks.
                status = top == 0 ? Status.CLOSE : Status.MIDDLE;
                for (SwipeListener listener : swipeListeners) {
                    listener.onUpdate(this, 0, top);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                for (SwipeListener listener : swipeListeners) {
                    listener.onHandRelease(this, 0, 0);
                }
                // Opens at half the height or more. With a 200 px bottom view, a release at 100
                // opens and at 99 closes; with no bottom view, a release always closes.
                if (getDragDistance() > 0 && surface.getTranslationY() >= getDragDistance() / 2f) {
                    open();
                } else {
                    close();
                }
                return true;
            default:
                return true;
        }
    }

    public void open() {
        View surface = getSurfaceView();
        if (surface == null || status == Status.OPEN) {
            return;
        }
        // Jumps straight to the full height, with no animation.
        surface.setTranslationY(getDragDistance());
        status = Status.OPEN;
        for (SwipeListener listener : swipeListeners) {
            listener.onOpen(this);
        }
    }

    /**
     * Moves the surface back over the bottom view; does nothing when already closed.
     */
    public void close() {
        View surface = getSurfaceView();
        if (surface == null || status == Status.CLOSE) {
            return;
        }
        // onStartClose fires before the surface moves and onClose after it.
        for (SwipeListener listener : swipeListeners) {
            listener.onStartClose(this);
        }
        surface.setTranslationY(0);
        status = Status.CLOSE;
        for (SwipeListener listener : swipeListeners) {
            listener.onClose(this);
        }
    }
}
