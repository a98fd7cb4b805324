/*
 * Runs by opening a MenuDialog built from the given actions, with the given selection listener
 * attached before the dialog is shown. super.run first tells this entry's own RunActionListener
 * that it ran.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.content.Context;

import com.solrafen.norranex.ui.view.PDFForms.MenuDialog;

import java.util.List;

/**
 * Lets the user pick one of several actions from a list; the listener runs the one picked.
 */
public class ChooseActionDialogAction extends MenuAction {

    private final Context context;
    private final List<MenuAction> actions;
    private final MenuDialog.ActionSelectedListener<MenuAction> listener;

    public ChooseActionDialogAction(Context context, String name, List<MenuAction> actions, MenuDialog.ActionSelectedListener<MenuAction> listener) {
        super(name);
        this.context = context;
        this.actions = actions;
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        MenuDialog<MenuAction> dialog = new MenuDialog<>(context, actions);
        dialog.setActionSelectListener(listener);
        dialog.show();
    }

    @Override
    public int getIcon() {
        // No icon for this entry.
        return 0;
    }
}
