/*
 * Runs one background pass that syncs offline work: it uploads geotracking data, sends stored form
 * submissions, then runs pending datasource queries, and sums their results in a notification. A
 * per-instance AtomicBoolean keeps a second intent from starting a pass while one is running. The
 * progress notification is built at the start of each pass, but only the submission or query step
 * shows it, and only when it has work. The final status notification therefore appears only when
 * something was actually synced. Form submissions are read in batches, rebuilt into
 * SubmitFormData, sent synchronously, then removed from or updated in storage, and their results
 * are posted to EventBus as sticky events.
 */
package com.solrafen.norranex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DatasourceSynchronizer;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.gcm.NotificationChannelType;
import com.solrafen.norranex.gcm.NorranexNotification;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.service.geotracking.TrackingSynchronizer;
import com.solrafen.norranex.submit.SubmitFormData;
import com.solrafen.norranex.submit.SyncFormSubmit;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.handlers.SilentReportHandler;
import com.solrafen.norranex.ui.activities.FormSubmitResultsHandler;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class OfflineSubmitService extends IntentService {

    /**
     * Notification texts for progress, success and failure, resolved once when the class is
     * initialized.
     */
    private static final String START_SYNCH_PENDING_QUERY = Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");
    private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");
    private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");

    /**
     * Assigned at the start of each pass in onHandleIntent; executePendingQueries and
     * submitOfflineData read it, so they must only run after that assignment.
     */
    private NorranexNotification notification;
    private final AtomicBoolean isSyncInProgress = new AtomicBoolean(false);

    public OfflineSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // compareAndSet claims the pass atomically; an intent that arrives while the flag is true
        // does no work and is not retried later.
        if (!isSyncInProgress.compareAndSet(false, true)) {
            // submit is already in progress. don't start another one.
            Timber.i("Submit is already in progress. Don't start another one.");
            return;
        }
        if (!Utils.isConnected()) {
            Timber.i("No Internet connection.");
            // Each early exit resets the flag so a later intent can start a pass.
            isSyncInProgress.set(false);
            return;
        }
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            Timber.i("Config is null. Can't sync offline data");
            isSyncInProgress.set(false);
            return;
        }
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule == null) {
            Timber.i("NorranexAppModule is null");
            isSyncInProgress.set(false);
            return;
        }
        final int appDbId = config.getAppDbId();
        // The branch and the app database id together select which stored submissions belong to
        // the currently loaded app.
        int branch = appModule.getAppLoadRequest().getBranch();
        final String appName = Utils.getApplicationName(this, getApplicationContext().getPackageName());
        // Built but not shown here; submitOfflineData or executePendingQueries shows it only once
        // they find work.
        notification = new NorranexNotification.Builder(getApplicationContext(), NotificationChannelType.OFFLINE_SUBMIT)
                .showIndeterminateProgress()
                .setOngoing(true)
                .setMessage(START_SYNCH_PENDING_QUERY)
                .setTitle(appName)
                .build();

        // The three steps run in a fixed order, and each one runs even if an earlier step failed.
        boolean trackingStatus = startSyncGeotracking(appDbId);

        final boolean submitStatus = startSubmitFormData(appDbId, branch);
        boolean datasourceSyncStatus = startDatasourceSynchronization(appDbId, config);
        // The non-short-circuit & only combines values already computed; for example, true & false
        // & true gives false, so any failing step marks the whole pass as failed.
        boolean syncStatus = trackingStatus & submitStatus & datasourceSyncStatus;
        // False when neither forms nor queries had work, so an empty pass ends silently; otherwise
        // the ongoing progress notification is replaced by a dismissible status message.
        if (notification.isShown()) {
            notification.cancel(getApplicationContext());
            String statusMessage = syncStatus ? SYNCH_PENDING_QUERY_COMPLETED : SYNCH_PENDING_QUERY_ERROR;
            new NorranexNotification.Builder(this, NotificationChannelType.OFFLINE_SUBMIT)
                    .setTitle(appName)
                    .setMessage(statusMessage)
                    .build()
                    .show(this);
        }
        isSyncInProgress.set(false);
    }

    private boolean startSyncGeotracking(int appId) {
        TrackingSynchronizer synchronizer = TrackingSynchronizer.get();
        return synchronizer.syncLocationToDynamoTable(NorranexApplication.getContext());
    }

    private boolean startDatasourceSynchronization(int appId, Config config) {
        return executePendingQueries(appId, config);
    }

    /**
     * Any exception, including the SQLException that submitOfflineData rethrows, becomes a false
     * status so the datasource step still runs.
     */
    private boolean startSubmitFormData(int appId, int appBranch) {
        try {
            return submitOfflineData(NorranexApplication.getContext(), appId, appBranch);
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * When the synchronizer reports zero pending items, the method returns true without calling
     * startSync or showing the notification.
     */
    private synchronized boolean executePendingQueries(int appId, Config config) {
        Timber.i("executePendingQueries started");
        DatasourceSynchronizer synchronizer = new DatasourceSynchronizer(this, config);
        boolean status = true;
        int count = synchronizer.getCount();
        if (count > 0) {
            if (!notification.isShown()) {
                notification.show(getApplicationContext());
            }
            status = synchronizer.startSync();
        }
        return status;
    }

    /**
     * Works through the stored submissions in batches and recurses after each fully successful
     * batch. Sent records are removed, so each call fetches what remains. It ends with true when a
     * batch comes back empty, or with false as soon as a batch holds any record that was not sent.
     */
    private boolean submitOfflineData(Context context, int appId, int appBranch) throws SQLException, IOException {
        FormSubmitTaskHelper databaseHelper = FormSubmitTaskHelper.getHelper(context);
        List<FormSubmitTaskRecord> records;
        try {
            records = databaseHelper.getUnfinishedBatch(appId, appBranch, 15L);
        } catch (SQLException e) {
            //If stored records have a wrong format, delete all unfinished records.
            if (e.getCause() instanceof InvalidClassException) {
                try {
                    databaseHelper.deleteUnfinished();
                } catch (Exception e1) {
                    Timber.e(e1);
                }
            }

            throw e;
        } finally {
            // The helper is closed before the records are used; the returned list is already
            // loaded in memory.
            databaseHelper.close();
        }

        if (records.isEmpty()) {
            Timber.i("No items to submit!");
            return true;
        }
        if (!notification.isShown()) {
            notification.show(getApplicationContext());
        }

        boolean sendFormSubmitsStatus = sendFormSubmits(records, context);

        // Runs after every non-empty batch, whether or not it succeeded, so the stored count and
        // the sticky event reflect the removals and updates just made.
        SubmitUtils.updateUnfinishedCount(context, appId, appBranch);

        //Send event for updating unfinished submissions
        EventBus.getDefault().postSticky(new BusMessages.ChangeUnfinishedSubmissions());
        if (sendFormSubmitsStatus) {
            return submitOfflineData(context, appId, appBranch);
        }
        return sendFormSubmitsStatus;
    }

    /**
     * Sends form submits.
     *
     * @param items   List of items to be submitted.
     * @param context Context
     * @return Was all items submitted successfully?
     * @throws IOException
     */
    public static boolean sendFormSubmits(List<FormSubmitTaskRecord> items, Context context) throws IOException {
        Timber.i("Items to submit: %s", items.size());
        boolean isAllSent = true;
        // Every record is attempted even after an earlier one fails; the &= at the end of the loop
        // makes a single failure turn the result false.
        for (FormSubmitTaskRecord record : items) {
            Timber.i("submit started");
            UniversalForm universalForm = SubmitUtils.getUniversalFormFromRecord(record);
            Integer oAuthDatasourceId = OAuthHelper.getOAuthDatasourceId(universalForm);
            boolean isSuccess;
            // Records tied to an OAuth datasource are not sent. An OAuthRegistrationEvent carrying
            // the record id is posted instead, and the record counts as unsent, which also stops
            // the batch recursion in submitOfflineData.
            if (oAuthDatasourceId == null) {
                SubmitFormData submitFormData = getSubmitFormData(universalForm, record);
                SyncFormSubmit syncFormSubmit = new SyncFormSubmit();
                syncFormSubmit.submit(submitFormData, true);
                // Success means the submit marked the data finished; the record is then deleted
                // from storage.
                isSuccess = submitFormData.isFinished();
                if (isSuccess) {
                    SubmitUtils.removeFormSubmissionTask(context, record.getId());
                } else {
                    // On failure, the possibly changed form value and prepared flag are copied
                    // back into the record before it is persisted, so the next attempt starts from
                    // that state.
                    updateSubmitFormData(submitFormData, record);
                    SubmitUtils.updateFormSubmissionTask(context, record);
                }

                List<ActionResult> submitResults = syncFormSubmit.getResults();

                SilentReportHandler silentReportHandler =
                        new SilentReportHandler(submitFormData.getFormValue(), universalForm);
                // The results are handled and posted for failed submits as well as successful
                // ones.
                silentReportHandler.handleResults(submitResults);

                Object message = FormSubmitResultsHandler.getEventBusMessage(submitResults);
                if (message != null) {
                    EventBus.getDefault().postSticky(message);
                }
                Timber.i("data has been sent");
            } else {
                BusMessages.OAuthRegistrationEvent message =
                        new BusMessages.OAuthRegistrationEvent(oAuthDatasourceId, record.getId());
                EventBus.getDefault().postSticky(message);
                isSuccess = false;
            }
            isAllSent &= isSuccess;
        }
        return isAllSent;
    }

    public static String getOfflineSubmitIntentAction(Context context) {
        // For example, the package name "com.example.app" gives
        // "com.example.app.custom.intent.OFFLINE_SUBMIT".
        String offlineSubmitAction = context.getApplicationContext().getPackageName() +
                ".custom.intent.OFFLINE_SUBMIT";
        Timber.d(offlineSubmitAction);
        return offlineSubmitAction;
    }

    /**
     * Copies the stored task's fields into a new SubmitFormData; updateSubmitFormData writes back
     * only the form value and the prepared flag.
     */
    public static SubmitFormData getSubmitFormData(UniversalForm universalForm, FormSubmitTaskRecord task) {
        SubmitFormData submitFormData = new SubmitFormData(universalForm);
        submitFormData.setSubmitInfo(task.getSubmitInfo());
        submitFormData.setActions(task.getActions().getList());
        submitFormData.setFormValue(task.getFormValue());
        submitFormData.setReportType(task.getUserChosenReportType());
        submitFormData.setSuccessfullyPrepared(task.isSuccessfullyPrepared());
        submitFormData.setFormRequestId(task.getFormRequestId());
        return submitFormData;
    }

    public static void updateSubmitFormData(SubmitFormData submitFormData, FormSubmitTaskRecord task) {
        task.setFormValue(submitFormData.getFormValue());
        task.setSuccessfullyPrepared(submitFormData.isSuccessfullyPrepared());
    }
}
