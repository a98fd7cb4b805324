/*
 * Check state for lists where at most one item can be checked, kept as a single nullable hash
 * code. Checking an item replaces any previous one.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import java.util.Collection;
import java.util.Iterator;

public class SingleItemsCheckManager<T> extends AbstractCheckManager<T> {

    private Integer checkedItemHashCode;

    @Override
    public void setItemChecked(T item, boolean checked) {
        boolean previousUnCheckedClick = isItemChecked(item) && !checked;
        // Any call with checked set to false clears the selection, whether or not this item was
        // the checked one.
        checkedItemHashCode = previousUnCheckedClick ? null : (checked ? getItemHashCode(item) : null);
    }

    @Override
    public void setCheckedItems(Collection<T> items) {
        // Only the first item of the collection is checked. An empty collection leaves the state
        // unchanged, and null clears it.
        if (items != null) {
            Iterator<T> iterator = items.iterator();
            if (iterator.hasNext()) {
                setItemChecked(iterator.next(), true);
            }
        } else {
            setItemChecked(null, false);
        }
    }

    @Override
    public void setCheckedItemsHashes(Collection<Integer> itemHashes) {
        if (itemHashes != null) {
            Iterator<Integer> iterator = itemHashes.iterator();
            if (iterator.hasNext()) {
                // Only the first hash is taken, and it replaces the current one.
                checkedItemHashCode = iterator.next();
            }
        } else {
            checkedItemHashCode = null;
        }
    }

    @Override
    public void addCheckedItems(Collection<T> checkedItems) {
        setCheckedItems(checkedItems);
    }

    @Override
    public boolean isItemChecked(T item) {
        return checkedItemHashCode != null && (getItemHashCode(item) == checkedItemHashCode);
    }

    @Override
    public int getItemCheckedCount() {
        return checkedItemHashCode != null ? 1 : 0;
    }

    @Override
    public void uncheckAllItems() {
        checkedItemHashCode = null;
    }
}
