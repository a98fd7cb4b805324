/*
 * Shows a list of menu actions in a cancelable alert dialog, with each row labelled by the
 * action's toString, and reports the tapped action to an optional listener after closing. Each
 * call to show builds a fresh dialog from the same list.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;

import java.util.List;

public class MenuDialog<T extends MenuAction> {
  private final Context context;
  private List<T> menu;
  private ActionSelectedListener<T> listener;

  public MenuDialog(final Context _context, List<T> _menu) {
    menu = _menu;
    this.context = _context;
  }

  public void show() {
    final ArrayAdapter<T> adapter = new ArrayAdapter<T>(context,
      android.R.layout.simple_list_item_1,
      menu);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The item is read before dismissing and the listener runs after, so it may open another
    // dialog; cancelling or tapping outside closes the dialog without calling the listener.
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, final int option) {
        final T action = adapter.getItem(option);
        dialog.dismiss();
        if (listener != null) {
          listener.onActionSelected(action);
        }
      }
    });
    builder.setCancelable(true);

    AlertDialog alertDialog = builder.create();
    alertDialog.setCanceledOnTouchOutside(true);
    alertDialog.show();
  }

  public void setActionSelectListener(ActionSelectedListener<T> listener) {
    this.listener = listener;
  }

  public interface ActionSelectedListener<T> {
    void onActionSelected(T action);

  }
}
