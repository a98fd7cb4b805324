/*
 * Shows a single-choice dialog of fixed font sizes for one PdfField, with the field's current size
 * pre-checked. Choosing a size writes it into the field, passes the field and the size to the
 * FontChangedListener and dismisses the dialog, so there is no confirm button. Cancel closes the
 * dialog and changes nothing.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.app.AlertDialog;
import android.content.Context;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.utils.Utils;

/**
 * Lets the user pick the font size of a field the user added; the field's current size is
 * checked.
 */
public class ChangeFontSizeAction extends ItemMenuAction {

    public interface FontChangedListener {
        void fontChanged(PdfField field, int newFontSize);
    }

    /**
     * Offered sizes in dialog order; the index the dialog reports is an index into this array.
     */
    private static final int[] FONT_SIZES = {6, 8, 10, 12, 14, 16, 18, 20, 24, 28, 32, 36};

    private final Context context;
    private final FontChangedListener listener;

    public ChangeFontSizeAction(Context context, String name, PdfField itemOptions, FontChangedListener listener) {
        super(name, itemOptions);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        String[] titles = new String[FONT_SIZES.length];
        // Stays -1 when the field has no size or a size outside FONT_SIZES, e.g. 13, and the
        // dialog then opens with nothing checked; a size of 14 gives index 4.
        int checked = -1;
        for (int i = 0; i < FONT_SIZES.length; i++) {
            titles[i] = String.valueOf(FONT_SIZES[i]);
            // fontSize is checked for null first because the comparison unboxes it.
            if (getItemOptions().fontSize != null && getItemOptions().fontSize == FONT_SIZES[i]) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(toString())
                .setSingleChoiceItems(titles, checked, (dialog, which) -> {
                    // The field is updated before the listener runs, so the listener already sees
                    // the new size on it.
                    getItemOptions().fontSize = FONT_SIZES[which];
                    listener.fontChanged(getItemOptions(), FONT_SIZES[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    @Override
    public int getIcon() {
        return R.drawable.text_field;
    }
}
