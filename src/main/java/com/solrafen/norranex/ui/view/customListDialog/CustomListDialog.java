/*
 * An AlertDialog whose body is inflated from a layout holding a list and a clear button. The
 * constructor keeps references to both widgets so callers can fill the list and wire the button
 * after construction.
 */
package com.solrafen.norranex.ui.view.customListDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.norranex.work_order_invoice.R;

public class CustomListDialog extends AlertDialog {

    private ListView options;
    private Button clearButton;

    public CustomListDialog(Context context) {
        // Delegates with theme id 0 so that the inflation in the themed constructor runs for every
        // constructor.
        this(context, 0);
    }

    public CustomListDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        this(context, 0);
        this.setCancelable(cancelable);
        this.setOnCancelListener(cancelListener);
    }

    public CustomListDialog(Context context, int themeResId) {
        super(context, themeResId);

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_with_list, null);
        setView(contentView);

        options = (ListView) contentView.findViewById(R.id.listViewOptions);
        clearButton = (Button) contentView.findViewById(R.id.clearButton);
    }

    /**
     * Returns the ListView from the inflated layout instead of AlertDialog's own list, so callers
     * reach the custom list through the usual accessor.
     */
    @Override
    public ListView getListView() {
        return options;
    }

    public Button getClearButton() {
        return clearButton;
    }
}
