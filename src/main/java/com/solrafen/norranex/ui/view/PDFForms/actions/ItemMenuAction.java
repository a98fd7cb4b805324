/*
 * Binds a MenuAction to one PdfField given at construction. The reference never changes, but
 * subclasses may change the field's own state, as ChangeFontSizeAction does with fontSize.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import com.solrafen.norranex.ui.view.PDFForms.PdfField;

/**
 * A menu action on one field of the PDF form.
 */
public abstract class ItemMenuAction extends MenuAction {

    private final PdfField itemOptions;

    public ItemMenuAction(String name, PdfField itemOptions) {
        super(name);
        this.itemOptions = itemOptions;
    }

    public PdfField getItemOptions() {
        return itemOptions;
    }
}
