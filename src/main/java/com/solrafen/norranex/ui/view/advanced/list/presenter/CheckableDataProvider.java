/*
 * Declares position-based access to a list's items and their check state.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

/**
 * Items of a list by position, with whether each one is checked.
 */
public interface CheckableDataProvider<T> {

    T getItem(int position);

    int getCount();

    boolean isItemChecked(int position);
}
