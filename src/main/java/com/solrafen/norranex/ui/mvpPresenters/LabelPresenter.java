/*
 * Joins the attach and detach callbacks with the SValue presenter contract, and adds a hook for
 * re-fitting text on rotation.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import com.solrafen.norranex.values.SValue;

/**
 * The presenter of a label view; it sizes the text again when the orientation changes.
 */
public interface LabelPresenter extends BasePresenterContract, NorranexPresenterContract<SValue> {
    void onOrientationChanged();
}
