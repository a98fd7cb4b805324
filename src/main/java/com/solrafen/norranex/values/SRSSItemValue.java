/*
 * Wraps a single RSS item as a form value and treats the value as empty exactly when no item is
 * set. Equality and hash combine the parent's result with the item. clone shares the item
 * reference.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.rssfeeds.RssItem;

public class SRSSItemValue extends SValue {
    private static final long serialVersionUID = 812534158852358927L;

    private RssItem rssItem;

    public SRSSItemValue() {
        super();
    }

    public SRSSItemValue(String controlId) {
        super(controlId);
    }

    public RssItem getRssItem() {
        return rssItem;
    }

    public void setRssItem(RssItem rssItem) {
        this.rssItem = rssItem;
    }

    protected final void copyTo(SRSSItemValue target) {
        super.copyTo(target);
        target.rssItem = this.rssItem;
    }

    @Override
    public boolean isEmpty() {
        // Ignores any inherited empty flag; only the presence of the item decides.
        return rssItem == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Parent equality must hold first; the items are then compared null-safely.
        if (!super.equals(o)) return false;

        SRSSItemValue that = (SRSSItemValue) o;

        return rssItem != null ? rssItem.equals(that.rssItem) : that.rssItem == null;
    }

    @Override
    public int hashCode() {
        // Builds on the parent hash and adds the item with 31, keeping hashCode in line with
        // equals.
        int result = super.hashCode();
        result = 31 * result + (rssItem != null ? rssItem.hashCode() : 0);
        return result;
    }

    @Override
    public SRSSItemValue clone(String newControlId) {
        SRSSItemValue clone = new SRSSItemValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }
}
