/*
 * A caller configures the dialog through its four setters before showing it, and
 * onSaveInstanceState with onCreate carries those values through recreation by the system.
 * onCreateDialog reads the PdfField to build an input box, plus a checkbox when multiline may
 * change. OK passes the text and checkbox state to sendResult. sendResult puts them in an Intent
 * on the ActivityResultBus bundle for the request code, then asks the FormFragment tagged
 * "mainFragment" to deliver its results.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.ui.fragments.FormFragment;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits the text of a PDF form field (and, for a text field the user added, whether it is
 * multiline). The text comes back as an activity result of the request code it was given: the
 * result reaches the waiting bundle and the shown form, like the result of another screen.
 */
public class CustomTextDialog extends DialogFragment {

    /**
     * Extras of the result Intent: the text is a String and the multiline state a boolean, and a
     * receiver reads them under these keys.
     */
    public static final String RESULT_TEXT_KEY = "com.solrafen.norranex.ui.view.PDFForms.CustomTextDialog.RESULT_TEXT_KEY";
    public static final String RESULT_MULTILINE_KEY = "com.solrafen.norranex.ui.view.PDFForms.CustomTextDialog.RESULT_MULTILINE_KEY";

    /**
     * Bundle keys for the setter values; each must match between onSaveInstanceState and onCreate.
     */
    private static final String STATE_ITEM_OPTIONS = "itemOptions";
    private static final String STATE_PARENT_CONTROL_ID = "parentControlId";
    private static final String STATE_CAN_CHANGE_MULTILINE = "canChangeMultiline";
    private static final String STATE_REQUEST_CODE = "requestCode";

    /**
     * Must be set before the dialog is built: onCreateDialog reads its fields with no null check.
     */
    private PdfField itemOptions;
    private String parentControlId;
    private boolean canChangeMultiline;
    /**
     * Key under which sendResult looks up the waiting bundle; it stays 0 if never set.
     */
    private int requestCode;

    public void setItemOptions(PdfField itemOptions) {
        this.itemOptions = itemOptions;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    public void setCanChangeMultiline(boolean canChangeMultiline) {
        this.canChangeMultiline = canChangeMultiline;
    }

    public void setRequestCodeForActivityResult(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system gets back what its setters were given.
        if (savedInstanceState != null) {
            itemOptions = (PdfField) savedInstanceState.getSerializable(STATE_ITEM_OPTIONS);
            parentControlId = savedInstanceState.getString(STATE_PARENT_CONTROL_ID);
            canChangeMultiline = savedInstanceState.getBoolean(STATE_CAN_CHANGE_MULTILINE);
            requestCode = savedInstanceState.getInt(STATE_REQUEST_CODE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_ITEM_OPTIONS, itemOptions);
        outState.putString(STATE_PARENT_CONTROL_ID, parentControlId);
        outState.putBoolean(STATE_CAN_CHANGE_MULTILINE, canChangeMultiline);
        outState.putInt(STATE_REQUEST_CODE, requestCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 16 dp becomes more pixels on a denser screen, so the margin looks the same size.
        int padding = Utils.getPixelsFromDp(getActivity(), 16);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText textEdit = new EditText(getActivity());
        // isMultiline is a Boolean that may be null; equals turns null into false.
        boolean multiline = Boolean.TRUE.equals(itemOptions.isMultiline);
        // Number fields take signed decimals such as -3.5 and ignore the multiline state for their
        // keyboard.
        if (itemOptions.itemType == FieldType.TEXT_NUMBER) {
            textEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            textEdit.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        }
        // A maxLength of 0 or less sets no limit; with 5, a sixth character is dropped as it is
        // typed.
        if (itemOptions.maxLength > 0) {
            textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemOptions.maxLength)});
        }
        // A null value shows as empty text rather than "null".
        textEdit.setText(StringUtils.defaultString(itemOptions.value));
        // Puts the cursor after the existing text, so typing appends.
        textEdit.setSelection(textEdit.getText().length());
        layout.addView(textEdit);

        // Built even when hidden, so OK can always read it; hidden, it keeps the field's own
        // multiline state and the result repeats that state.
        final CheckBox multilineBox = new CheckBox(getActivity());
        multilineBox.setText(Utils.getLocalString("pdfMultilineText", "Multiline"));
        multilineBox.setChecked(multiline);
        if (canChangeMultiline) {
            layout.addView(multilineBox);
        }

        // The title falls back to the local "Edit" text when the field name is null, empty or
        // whitespace. Cancel only dismisses, so no result is recorded.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringUtils.defaultIfBlank(itemOptions.name, Utils.getLocalString("editButton", "Edit")))
                .setView(layout)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), (dialog, which) ->
                        sendResult(textEdit.getText().toString(), multilineBox.isChecked()))
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), (dialog, which) -> dialog.dismiss())
                .create();
    }

    /**
     * Fills the bundle first, so the form finds the result when it delivers.
     */
    private void sendResult(String text, boolean multiline) {
        Intent data = new Intent();
        data.putExtra(RESULT_TEXT_KEY, text);
        data.putExtra(RESULT_MULTILINE_KEY, multiline);
        // Null when nothing waits on this request code; the data is then dropped, but the form is
        // still told.
        SBundle bundle = ActivityResultBus.getInstance().getData(requestCode);
        if (bundle != null) {
            bundle.setResultCode(Activity.RESULT_OK);
            bundle.setData(data);
        }
        // No other screen was shown, so the form is not resumed: it is handed the result now.
        Fragment mainFragment = getFragmentManager().findFragmentByTag("mainFragment");
        // A missing fragment or one of another type fails the instanceof test, and nothing is
        // delivered.
        if (mainFragment instanceof FormFragment) {
            ((FormFragment) mainFragment).sendActivityResults();
        }
    }
}
