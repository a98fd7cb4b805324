/*
 * Offers a settings entry that deletes unfinished form-submit tasks and pending queries once the
 * user confirms. At construction, and again after each deletion, init queries both helpers and
 * enables the entry only when an app module is loaded and at least one of the two stores still
 * holds unfinished rows. Confirming the dialog disables the entry at once and starts
 * ClearUnfinishedTask. That task deletes on a background thread through a weak reference, then
 * calls init on the main thread to recompute the enabled state.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.PendingQueryHelper;
import com.solrafen.norranex.utils.Utils;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

import timber.log.Timber;

public class RemoveUnfinishedSubmissionPreference extends Preference {

    public RemoveUnfinishedSubmissionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RemoveUnfinishedSubmissionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemoveUnfinishedSubmissionPreference(Context context) {
        super(context);
        init();
    }

    /**
     * Recomputes the enabled state. Both helpers are closed in the finally block whether the query
     * succeeds or throws. A SQLException leaves the entry disabled, because enabledState is still
     * false.
     */
    private void init() {
        FormSubmitTaskHelper formSubmitTaskHelper = FormSubmitTaskHelper.getHelper(getContext());
        PendingQueryHelper pendingQueryHelper = PendingQueryHelper.getHelper(getContext());
        boolean enabledState = false;
        try {
            // The app-module null check comes first, so the branch lookup below is never reached
            // without a module. The OR short-circuits: pending queries are read only when the
            // form-task batch comes back empty.
            if (NorranexApplication.getInstance().getAppModule() != null

                    && (!formSubmitTaskHelper.getUnfinishedBatch(
                    NorranexApplication.getConfig().getAppDbId(),
                    NorranexApplication.getInstance().getAppModule().getAppLoadRequest().getBranch(),
                    25L)
                    .isEmpty() || !pendingQueryHelper.getUnfinished().isEmpty())) {
                enabledState = true;
            }
        } catch (SQLException e) {
            Timber.e(e, "check unfinished");
        } finally {
            formSubmitTaskHelper.close();
            pendingQueryHelper.close();
        }
        setEnabled(enabledState);
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext()).setMessage(Utils.getLocalString(
                "deleteDataConfirm", "Are you sure that you want to delete data?"))
                .setCancelable(false)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(Utils.getLocalString("okButton", "okButton"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Disabling before the task starts stops the entry from being
                                // clicked again while the delete runs. init re-enables it
                                // afterwards only if rows remain.
                                setEnabled(false);
                                clearData();
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }

    private void clearData() {
        new ClearUnfinishedTask(this).execute();
    }


    /**
     * A static nested class that holds only a weak reference, so a running task does not keep the
     * preference or its context reachable. If the preference has been collected, the task neither
     * deletes nor refreshes.
     */
    private static class ClearUnfinishedTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<RemoveUnfinishedSubmissionPreference> prefRef;

        public ClearUnfinishedTask(RemoveUnfinishedSubmissionPreference pref) {
            prefRef = new WeakReference<>(pref);
        }

        @Override
        protected Void doInBackground(Void... params) {
            RemoveUnfinishedSubmissionPreference pref = prefRef.get();
            if (pref == null) {
                return null;
            }

            Context context = pref.getContext();
            FormSubmitTaskHelper formSubmitTaskHelper = FormSubmitTaskHelper.getHelper(context);
            PendingQueryHelper pendingQueryHelper = PendingQueryHelper.getHelper(context);
            try {
                // Both deletes share one try, so a SQLException from the form-task delete skips
                // the pending-query delete. The error is logged and both helpers are still closed.
                formSubmitTaskHelper.deleteUnfinished();
                pendingQueryHelper.deleteUnfinished();
            } catch (SQLException e) {
                Timber.e(e, "delete unfinished");
            } finally {
                formSubmitTaskHelper.close();
                pendingQueryHelper.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            RemoveUnfinishedSubmissionPreference pref = prefRef.get();
            if (pref != null) {
                // Runs on the main thread, so init can re-query the stores and set the enabled
                // state from whatever rows are left.
                pref.init();
            }
        }
    }
}
