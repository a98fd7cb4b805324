/*
 * Base of the PDF form's menu entries. Subclasses override run and call super.run first, so the
 * single RunActionListener hears of the run before the entry does its own work. Subclasses also
 * supply an icon id.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

/**
 * An entry of the PDF form's menus and toolbar: its title (what toString gives, so list adapters
 * show it), its icon and what it does. Running it tells the listener first.
 */
public abstract class MenuAction {

    public interface RunActionListener {
        void onRun(MenuAction action);
    }

    private final String name;
    /**
     * Optional: null until setListener is called, and a later call replaces the earlier listener.
     */
    private RunActionListener listener;

    public MenuAction(String name) {
        this.name = name;
    }

    public void run() {
        if (listener != null) {
            listener.onRun(this);
        }
    }

    /**
     * A drawable resource id, or 0 for none.
     */
    public abstract int getIcon();

    public void setListener(RunActionListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return name;
    }
}
