/*
 * Builds the dialog's whole form in code in onCreate: a name field that suggests the given groups,
 * a value field with an Add button, the list of added values, and Cancel and OK. The values exist
 * only in valuesAdapter. updateOkButton runs again after every change to the name or to the list.
 * On OK the adapter's items are copied out in order and passed with the name to the listener
 * before the dialog closes. setGroups must come before the dialog is first created, because
 * onCreate hands the list to the suggestion adapter once.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that adds a group of radio buttons to the PDF page: the group's name (an existing group
 * can be picked) and the values of its buttons, one button per value. The name and values go to
 * the listener only when OK is pressed.
 */
class AddRadioGroupDialog extends Dialog {

    /**
     * The group name arrives exactly as typed, without trimming, and the values come in the order
     * they were added, duplicates included.
     */
    public interface OnEditCompleteListener {
        void complete(String groupName, List<String> options);
    }

    /**
     * Suggestions for the name field. The list stays empty unless setGroups replaces it before
     * onCreate.
     */
    private List<String> groups = new ArrayList<>();
    private OnEditCompleteListener editCompleteListener;

    private AutoCompleteTextView groupNameEdit;
    private Button okButton;
    /**
     * The only store of the added values; OK reads them back from here.
     */
    private ArrayAdapter<String> valuesAdapter;

    public AddRadioGroupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public void setEditCompleteListener(OnEditCompleteListener listener) {
        editCompleteListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group"));
        Context context = getContext();
        int padding = Utils.getPixelsFromDp(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView groupTitle = new TextView(context);
        groupTitle.setText(Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group"));
        layout.addView(groupTitle);
        groupNameEdit = new AutoCompleteTextView(context);
        groupNameEdit.setSingleLine();
        // Suggestions appear from the first typed character.
        groupNameEdit.setThreshold(1);
        groupNameEdit.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, groups));
        layout.addView(groupNameEdit);

        TextView valueTitle = new TextView(context);
        valueTitle.setText(Utils.getLocalString("valueTitle", "Value"));
        layout.addView(valueTitle);
        final EditText valueEdit = new EditText(context);
        valueEdit.setSingleLine();
        layout.addView(valueEdit);
        final Button addButton = new Button(context);
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        // Add stays disabled until the value field holds non-blank text, so a blank value cannot
        // be added.
        addButton.setEnabled(false);
        layout.addView(addButton);

        valuesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView valuesList = new ListView(context);
        valuesList.setAdapter(valuesAdapter);
        // A tapped value is taken out of the group.
        valuesList.setOnItemClickListener((parent, view, position, id) -> {
            // ArrayAdapter.remove drops the first equal string, so with duplicate values an
            // earlier copy may go instead of the tapped one.
            valuesAdapter.remove(valuesAdapter.getItem(position));
            updateOkButton();
        });
        // A height of 0 with weight 1 lets the list fill the space left between the value row and
        // the buttons.
        layout.addView(valuesList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        Button cancelButton = new Button(context);
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
        cancelButton.setOnClickListener(v -> cancel());
        buttons.addView(cancelButton);
        okButton = new Button(context);
        okButton.setText(Utils.getLocalString("okButton", "OK"));
        // The listener is read at click time, so it can be set after the dialog is shown; without
        // one, OK just dismisses.
        okButton.setOnClickListener(v -> {
            if (editCompleteListener != null) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < valuesAdapter.getCount(); i++) {
                    values.add(valuesAdapter.getItem(i));
                }
                // The name is sent untrimmed; the OK rule only checks that it is not blank.
                editCompleteListener.complete(groupNameEdit.getText().toString(), values);
            }
            dismiss();
        });
        buttons.addView(okButton);
        layout.addView(buttons);
        setContentView(layout);

        // Adds the text as typed, spaces included. It then clears the field, and through the text
        // watcher that disables Add again.
        addButton.setOnClickListener(v -> {
            valuesAdapter.add(valueEdit.getText().toString());
            valueEdit.setText("");
            updateOkButton();
        });
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                addButton.setEnabled(StringUtils.isNotBlank(s));
            }
        });
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton();
            }
        });
        // Sets the starting state: with no values yet, OK starts disabled.
        updateOkButton();
    }

    /**
     * OK needs a group name and at least one value.
     */
    private void updateOkButton() {
        okButton.setEnabled(StringUtils.isNotBlank(groupNameEdit.getText()) && valuesAdapter.getCount() > 0);
    }
}
