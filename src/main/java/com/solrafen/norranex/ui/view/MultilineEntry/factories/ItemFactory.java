/*
 * Makes one row's presenter, whose view the given parent will hold.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.factories;

import android.view.ViewGroup;

import com.solrafen.norranex.ui.view.MultilineEntry.presenters.ItemPresenter;

/**
 * Makes the presenter, with its view, of one row of a multiline entry.
 */
public interface ItemFactory {
    ItemPresenter createPresenter(ViewGroup parent);
}
