/*
 * Lets the user edit a list of dropdown choices in a dialog. Typed text is appended as a new
 * Option whose title and value are the same, and each row carries a delete button. OK copies the
 * adapter's current items and hands them to the registered listener before dismissing, while
 * Cancel closes without calling it. The adapter built in onCreate is where the edited list lives,
 * so getOptions reads it back item by item. The listener must be set before OK is pressed for the
 * result to be delivered.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A plain Dialog whose views exist only after onCreate, so the button listeners and the adapter
 * are wired there rather than in the constructor.
 */
class EditDropdownOptionsDialog extends Dialog {

    /**
     * Called with the edited list when OK is pressed; Cancel and other ways of closing never call
     * it.
     */
    public interface OnEditCompleteListener {
        void complete(List<Option> options);
    }

    private ListView optionsList;
    private TextView valueTitle;
    private EditText valueEdit;
    private Button addButton;
    private Button okButton;
    private Button cancelButton;
    /**
     * Handed to the list adapter in onCreate; until then this reference is all the dialog holds.
     */
    private List<Option> initialOptions;
    private OnEditCompleteListener editCompleteListener;

    public EditDropdownOptionsDialog(Context context, List<Option> currentOptions) {
        super(context);
        this.initialOptions = currentOptions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropdown_options_dialog);

        optionsList = (ListView)findViewById(R.id.options_list);
        valueTitle = (TextView)findViewById(R.id.value_text);
        valueEdit = (EditText)findViewById(R.id.value_edit);
        addButton = (Button)findViewById(R.id.add_option_button);
        okButton = (Button)findViewById(R.id.ok_button);
        cancelButton = (Button)findViewById(R.id.cancel_button);

        // Adds the typed text as both title and value of a new Option, then clears the field for
        // the next entry; clearing makes the text watcher below disable Add again.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ArrayAdapter<Option>)optionsList.getAdapter()).add(
                        new Option(valueEdit.getText().toString(), valueEdit.getText().toString()));
                valueEdit.setText("");
                valueEdit.requestFocus();
            }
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
                // Add is enabled only while the text has a non-whitespace character, so an empty
                // or all-space entry cannot be added once typing has begun.
                addButton.setEnabled(StringUtils.isNotBlank(s));
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result list is built only when someone listens; the dialog is dismissed in
                // either case.
                if(editCompleteListener != null) {
                    List<Option> options = getOptions();
                    editCompleteListener.complete(options);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // OK reads this adapter, not initialOptions. The observer fires on each add or delete and
        // enables OK only while at least one option remains: deleting the last of two options
        // leaves count 0 and disables OK. It does not fire on registration, so before the first
        // change OK keeps the state the layout gives it.
        final ArrayAdapter<Option> adapter = new OptionsListArrayAdapter(getContext(), initialOptions);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onInvalidated();
                okButton.setEnabled(adapter.getCount() > 0);
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                okButton.setEnabled(adapter.getCount() > 0);
            }
        });

        optionsList.setAdapter(adapter);

        // Runs after all views are found, since it writes their labels.
        localize();
    }

    /**
     * Button and title labels are set in code, replacing any text the layout gave them.
     */
    private void localize() {
        valueTitle.setText(Utils.getLocalString("valueTitle", "Value"));
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        okButton.setText(Utils.getLocalString("okButton", "OK"));
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
    }

    /**
     * Copies the adapter's items in display order into a new list, so the listener gets a list
     * separate from the adapter; the Option objects themselves are shared.
     */
    private List<Option> getOptions() {
        List<Option> options = new ArrayList<>();
        ArrayAdapter<Option> adapter = (ArrayAdapter<Option>)optionsList.getAdapter();
        for(int i=0;i<adapter.getCount(); i++) {
            options.add(adapter.getItem(i));
        }
        return options;
    }

    public void setEditCompleteListener(OnEditCompleteListener listener) {
        editCompleteListener = listener;
    }

    /**
     * Binds each Option to a row showing its title and a delete button.
     */
    private static class OptionsListArrayAdapter extends ArrayAdapter<Option> {

        public OptionsListArrayAdapter(Context context, List<Option> options) {
            super(context, R.layout.dropdown_options_list_item, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only a fresh row is inflated.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dropdown_options_list_item, null);
            }
            final Option option = getItem(position);
            TextView text1 = (TextView)convertView.findViewById(R.id.text1);
            ImageButton deleteButton = (ImageButton)convertView.findViewById(R.id.delete_option);
            text1.setText(option.title);
            // The listener is set on every bind, so a recycled row deletes the option it now shows
            // rather than the one it showed before.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove already notifies the observer of a change; the invalidate call then
                    // fires onInvalidated as well, so OK's state is checked twice per delete.
                    remove(option);
                    notifyDataSetInvalidated();
                }
            });
            return convertView;
        }
    }
}
