/*
 * Declares the setter that attaches an SBaseListView.SearchListener to a view able to start
 * searches.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.ui.view.advanced.list.view.SBaseListView;

/**
 * A view that can start a search and tells the listener so.
 */
public interface SSearchable {
    void setSearchListener(SBaseListView.SearchListener searchListener);
}
