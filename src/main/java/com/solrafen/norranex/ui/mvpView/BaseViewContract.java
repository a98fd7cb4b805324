/*
 * Lets a view be handed its presenter after both are built.
 */
package com.solrafen.norranex.ui.mvpView;

/**
 * A view driven by a presenter of type P.
 */
public interface BaseViewContract<P> {
    void setPresenter(P presenter);
}
