package com.solrafen.norranex.calendar;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the actions on an event: edit and delete. An action is offered when the builder made it
 * available and it is visible for the event shown.
 */
public class SelectActionDialog {

    private final Context context;
    private final String editText;
    private final String deleteText;
    private final boolean editAvailable;
    private final boolean deleteAvailable;
    private boolean editVisible = true;
    private boolean deleteVisible = true;
    private CalendarListeners.OnActionSelectListener listener;

    private SelectActionDialog(Builder builder) {
        this.context = builder.context;
        this.editText = builder.editText;
        this.deleteText = builder.deleteText;
        this.editAvailable = builder.editAvailable;
        this.deleteAvailable = builder.deleteAvailable;
    }

    public void setEditVisible(boolean editVisible) {
        this.editVisible = editVisible;
    }

    public void setDeleteVisible(boolean deleteVisible) {
        this.deleteVisible = deleteVisible;
    }

    /**
     * The listener of the event about to be shown; it replaces the one set before, since the
     * dialog is reused for every event.
     */
    public void addSelectActionEvent(CalendarListeners.OnActionSelectListener listener) {
        this.listener = listener;
    }

    /**
     * With no action to offer nothing is shown.
     */
    public void show() {
        final List<String> titles = new ArrayList<>();
        final List<Boolean> isEdit = new ArrayList<>();
        if (editAvailable && editVisible) {
            titles.add(editText);
            isEdit.add(true);
        }
        if (deleteAvailable && deleteVisible) {
            titles.add(deleteText);
            isEdit.add(false);
        }
        if (titles.isEmpty()) {
            return;
        }
        final CalendarListeners.OnActionSelectListener actionListener = listener;
        new AlertDialog.Builder(context)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (actionListener == null) {
                            return;
                        }
                        if (isEdit.get(which)) {
                            actionListener.onEditSelected();
                        } else {
                            actionListener.onDeleteSelected();
                        }
                    }
                })
                .show();
    }

    public static class Builder {
        private final Context context;
        private String editText = "Edit";
        private String deleteText = "Delete";
        private boolean editAvailable = true;
        private boolean deleteAvailable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setEditText(String editText) {
            this.editText = editText;
            return this;
        }

        public Builder setDeleteText(String deleteText) {
            this.deleteText = deleteText;
            return this;
        }

        public Builder setEditAvailable(boolean editAvailable) {
            this.editAvailable = editAvailable;
            return this;
        }

        public Builder setDeleteAvailable(boolean deleteAvailable) {
            this.deleteAvailable = deleteAvailable;
            return this;
        }

        public SelectActionDialog create() {
            return new SelectActionDialog(this);
        }
    }
}
