/*
 * Swaps a list item's view for the shared ActionView, puts the item view inside it, and slides the
 * item down by its own height. Cancel slides it back and returns it to its slot. Remove reports
 * the recorded position to the DismissListener. currentRemovedView and currentRemovedPosition
 * record the item that is open now. existPendingRemovedView drops any new open request while an
 * open or close animation runs. Opening a second item while one is open first animates the open
 * one back, and only then opens the new one.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.utils.ViewUtils;

public class ActionsItemHelper implements ActionView.Callback {

    public interface DismissListener {
        void onDismiss(int position);
    }

    private final DismissListener dismissListener;
    private final ActionView actionView;
    private final int animationTime;
    private final Drawable dismissDrawable;
    /**
     * Marks "no item open" in currentRemovedPosition.
     */
    public final int INVALID_POSITION = -1;

    private int currentRemovedPosition = INVALID_POSITION;
    private View currentRemovedView = null;
    /**
     * Set when an open request is accepted and cleared in the end listeners of the animations, so
     * taps during an animation are ignored.
     */
    private boolean existPendingRemovedView = false;

    public ActionsItemHelper(ActionView actionView, DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        this.actionView = actionView;
        // Uses the platform short animation duration for both the slide-down and the slide-back.
        animationTime = actionView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Built once from the ActionView's stored colour, so later calls to
        // setDismissViewBackgroundColor do not change it.
        dismissDrawable = new ColorDrawable(actionView.getDismissViewBackgroundColor());
        actionView.setCallback(this);
    }

    @Override
    public void onCancel() {
        restoreDismissal(null, INVALID_POSITION);
    }

    @Override
    public void onRemove() {
        // Reports the recorded position and then forgets the open item without running
        // restoreRemovedView. The listener is expected to remove the row itself.
        dismissListener.onDismiss(currentRemovedPosition);
        clearCurrentRemovedView();
    }

    public void openActionView(View dismissView, final int dismissPosition) {
        if (existPendingRemovedView) {
            return;
        }
        existPendingRemovedView = true;

        // One item is already open: animate it back first. restoreDismissal then opens dismissView
        // once that animation ends.
        if (isOpenActionView()) {
            restoreDismissal(dismissView, dismissPosition);
        } else {
            performDismissal(dismissView, dismissPosition);
        }

    }

    private boolean isOpenActionView() {
        return currentRemovedView != null;
    }

    private void restoreDismissal(final View dismissView, final int dismissPosition) {
        // Animates the open item back to translationY 0. The end listener puts it back in its
        // slot, then either opens the next item or, when dismissView is null (Cancel), just ends
        // the pending state.
        currentRemovedView.animate()
                .translationY(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        restoreRemovedView();
                        if (dismissView != null) {
                            performDismissal(dismissView, dismissPosition);
                        } else {
                            existPendingRemovedView = false;
                        }
                    }
                }
                ).start();
    }

    private void restoreRemovedView() {
        ViewUtils.setBackgroundDrawable(currentRemovedView, null);
        // Must run before clearCurrentRemovedView, which nulls the view this restore still needs.
        ViewUtils.replaceView(actionView, currentRemovedView);
        clearCurrentRemovedView();
    }

    private void clearCurrentRemovedView() {
        currentRemovedPosition = INVALID_POSITION;
        currentRemovedView = null;
    }

    private void performDismissal(View dismissView, final int dismissPosition) {
        performReplaced(dismissView, dismissPosition);
        // Slide distance equals the item's own height; for a 96px row the view moves down 96px
        // inside the ActionView.
        int translationY = dismissView.getHeight();
        currentRemovedView.animate()
                .translationY(translationY)
                .alpha(1.0f)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        existPendingRemovedView = false;
                    }
                }
                ).start();
    }

    private void performReplaced(View dismissView, int dismissPosition) {
        currentRemovedView = dismissView;
        currentRemovedPosition = dismissPosition;
        ViewUtils.setBackgroundDrawable(dismissView, dismissDrawable);
        // replaceView detaches dismissView from its parent before the addView on the next line;
        // without that, the view would still have a parent and could not be added to actionView.
        replaceView(dismissView, actionView);
        actionView.addView(dismissView);

    }

    /**
     * Puts newView at currentView's index in currentView's parent and gives it currentView's width
     * and height. If currentView has no parent, nothing happens.
     */
    private static void replaceView(View currentView, View newView) {
        ViewGroup parent = ViewUtils.getParent(currentView);
        if (parent == null) {
            return;
        }
        // The index is read before any removal, because removing currentView shifts the later
        // children down.
        final int index = parent.indexOfChild(currentView);

        ViewUtils.removeView(currentView);
        // Detaches newView from any parent it still has, so the same ActionView can be moved from
        // one row to another.
        ViewUtils.removeView(newView);
        parent.addView(newView, index, new ViewGroup.LayoutParams(currentView.getWidth(), currentView.getHeight()));
    }
}
