/*
 * The presenter pushes the label, icon and hidden or disabled state onto a tracking button through
 * these methods. It can read visibility and enabled state back and ask the view to refresh.
 */
package com.solrafen.norranex.ui.mvpView;

import com.solrafen.norranex.ui.mvpPresenters.TrackingPresenter;

/**
 * What a tracking presenter sets on its button.
 */
public interface TrackingViewContract extends BaseViewContract<TrackingPresenter> {
    void setText(String text);

    void setIcon(String imageUrl);

    void setIcon(String imageUrl, String label);

    void setHidden(boolean isHidden);

    void setDisabled(boolean isDisabled);

    boolean isVisible();

    boolean isEnabled();

    void refresh();
}
