/*
 * Supplies the default item key for CheckManager implementations; subclasses may override
 * getItemHashCode, as the DatasourceItem managers do.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

/**
 * Base of the check managers: an item is known by its hash code, 0 for null.
 */
public abstract class AbstractCheckManager<T> implements CheckManager<T> {

    protected int getItemHashCode(T item) {
        return item == null ? 0 : item.hashCode();
    }
}
