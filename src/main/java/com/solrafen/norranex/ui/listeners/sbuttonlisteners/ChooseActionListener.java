/*
 * Lets the user pick one of the titled executors collected by the parent CompositeListener. With
 * none it does nothing, and with one it runs that executor directly without a dialog. With more it
 * shows a cancelable list of their titles and runs the one tapped. Subclasses can override
 * actionChosen to change how a pick runs, and onCancel to react to the Cancel button.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.norranex.utils.Utils;

import java.util.Collection;

public class ChooseActionListener extends CompositeListener {

    private Context context;

    public ChooseActionListener(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        final Collection<TitledExecutor> executors = getExecutors();
        if (executors.isEmpty()) {
            return;
        }
        if (executors.size() == 1) {
            actionChosen(Iterables.getOnlyElement(executors));
            return;
        }
        // The executor array and the title array are built from the same collection in the same
        // order, so a tapped index selects the matching executor. A null entry gets an empty
        // title.
        final TitledExecutor[] titledExecutors = FluentIterable.from(executors).toArray(TitledExecutor.class);
        String[] itemsArray = FluentIterable.from(executors).transform(new Function<TitledExecutor, String>() {
            @Override
            public String apply(TitledExecutor input) {
                return input != null ? input.getTitle() : "";
            }
        }).toArray(String.class);

        final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionChosen(titledExecutors[which]);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(itemsArray , dialogOnClickListener)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    // onCancel runs only for the Cancel button. Dismissing the dialog by back
                    // press or by touching outside cancels it without calling onCancel.
                    public void onClick(DialogInterface dialog, int id) {
                        onCancel();
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void actionChosen (TitledExecutor action) {
        action.execute();
    }

    protected void onCancel() {
    }
}
