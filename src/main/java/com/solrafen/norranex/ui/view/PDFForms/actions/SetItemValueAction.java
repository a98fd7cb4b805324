/*
 * Base for menu actions that write a value into a PDF field. Subclasses call notifyValueChanged,
 * which forwards the field and the new string to the listener registered through
 * setFieldValueListener.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import com.solrafen.norranex.ui.view.PDFForms.PdfField;

public abstract class SetItemValueAction extends ItemMenuAction {
    protected FieldValueListener fieldValueListener;

    public SetItemValueAction(String name, PdfField itemOptions) {
        super(name, itemOptions);
    }

    protected void notifyValueChanged(String value) {
        // If no listener has been set, the value is dropped without any error.
        if (fieldValueListener != null) {
            fieldValueListener.setFieldValue(getItemOptions(), value);
        }
    }

    public void setFieldValueListener(FieldValueListener fieldValueListener) {
        this.fieldValueListener = fieldValueListener;
    }

    public interface FieldValueListener {
        void setFieldValue(PdfField field, String value);
    }

}
