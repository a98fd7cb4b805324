/*
 * Declares how list checks are recorded and queried: single items, whole collections to replace or
 * add, saved hash codes to restore a selection, plus a count of checked items and an uncheck-all.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import java.util.Collection;

/**
 * Keeps which items of a list are checked.
 */
public interface CheckManager<T> {

    void setItemChecked(T item, boolean checked);

    /**
     * Replaces the checked items with these.
     */
    void setCheckedItems(Collection<T> items);

    void addCheckedItems(Collection<T> items);

    /**
     * Marks as checked the items whose hash codes are given, as kept by a saved value.
     */
    void setCheckedItemsHashes(Collection<Integer> itemHashes);

    boolean isItemChecked(T item);

    int getItemCheckedCount();

    void uncheckAllItems();
}
