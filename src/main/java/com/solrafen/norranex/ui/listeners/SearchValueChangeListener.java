/*
 * TextWatcher that stores an input's text in a WhereItem after every change, under the variable
 * name it was built with; only afterTextChanged does work.
 */
package com.solrafen.norranex.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.solrafen.norranex.config.WhereItem;

/**
 * Keeps the text of an advanced search input in its search item, under the given query variable
 * ("single", "to", "distance"...).
 */
public class SearchValueChangeListener implements TextWatcher {

    private final WhereItem item;
    private final String varName;

    public SearchValueChangeListener(WhereItem item, String varName) {
        this.item = item;
        this.varName = varName;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The whole text is stored each time, so clearing the input sets the variable to the empty
        // string.
        item.setQueryVarValue(varName, s.toString());
    }
}
