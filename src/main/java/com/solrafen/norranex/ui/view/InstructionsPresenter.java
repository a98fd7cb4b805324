/*
 * Lets an input show or hide its error message below itself.
 */
package com.solrafen.norranex.ui.view;

import android.view.View;

/**
 * Shows an input's instructions under it, and its error message when the input is not valid.
 */
public interface InstructionsPresenter {
    View getView();

    void showError();

    void hideError();
}
