/*
 * Sends lists of user action strings to the server and keeps them in a local table while offline
 * or when a post does not go through. Callers use startActionSendActivity, which puts a copy of
 * the list into an intent. The handler merges the new actions with any stored ones, clears the
 * table, and posts them joined by commas together with the user's ID. If the post is not made, the
 * merged list is written back to the table for a later attempt.
 */
package com.solrafen.norranex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.UserCredentialsProvider;
import com.solrafen.norranex.database.orm.UserActionsRecord;
import com.solrafen.norranex.database.orm.UserActionsTableHelper;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class UserActivitySenderService extends IntentService {
    /**
     * Prefix for intent actions of this service
     */
    public static final String ACTION_PREFIX = "com.solrafen.norranex.service.UserActivitySenderService";
    /**
     * Action and extra keys are built from ACTION_PREFIX; onHandleIntent ignores any intent whose
     * action differs.
     */
    private static final String ACTION_SEND_ACTIVITY = ACTION_PREFIX +
            ".action.sendActivity";

    private static final String SEND_ACTIVITY_EXTRA = ACTION_PREFIX +
            ".extra.activity";

    public UserActivitySenderService() {
        super("UserActivitySenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND_ACTIVITY.equals(action)) {
                performSendActivity(intent.getStringArrayListExtra(SEND_ACTIVITY_EXTRA));
            }
        }
    }

    private void performSendActivity(ArrayList<String> activityActions) {
        // While offline, only the new actions are stored; rows already in the table are left
        // untouched.
        if (!Utils.isConnected()) {
            storeInfoToDatabase(activityActions);
            return;
        }

        // Copying into a new list lets the stored actions be appended without changing the list
        // taken from the intent.
        ArrayList<String> allActions = new ArrayList<>(activityActions);

        // This reads and clears the table, so from here on the stored actions exist only in
        // allActions until they are posted or stored again.
        addStoredInfoFromDatabase(allActions);

        Timber.v("Sending user actions:\n" + StringUtils.join(allActions, "\n"));

        boolean actionsSentSuccessfully = false;
        NewNorranexRequestor requestor = NewNorranexRequestor.getSharedInstance();
        try {
            NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
            // With no app module, no post is attempted and the flag stays false, so all actions go
            // back into the table.
            if (appModule != null) {
                UserCredentialsProvider credentialsProvider = appModule.getUserCredentialsProvider();
                // Actions are joined with commas; for example, ["open", "save"] is sent as
                // "open,save".
                requestor.postActions(StringUtils.join(allActions, ","), credentialsProvider.getUserInfo().getID());
                actionsSentSuccessfully = true;
            }
        } catch (IOException e) {
            Timber.e("User actions not sent due to error. They will be stored in database");
        }

        if (!actionsSentSuccessfully) {
            storeInfoToDatabase(allActions);
        }
    }

    private void addStoredInfoFromDatabase(List<String> activityActions) {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            List<UserActionsRecord> allStoredActions = helper.selectAll();
            for (UserActionsRecord info : allStoredActions) {
                activityActions.add(info.getUserAction());
            }
            // stored actions are now in the list, so clear the storage
            helper.clear();
        } catch (SQLException e) {
            Timber.e(e, "Error while retrieving stored user action from database");
        } finally {
            helper.close();
        }
    }

    private void storeInfoToDatabase(List<String> actions) {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            helper.addAll(actions);
        } catch (Exception e) {
            Timber.e(e, "Can't store user action to database");
        } finally {
            helper.close();
        }
    }

    /**
     * Starts the service to send activity of the user.
     *
     * @param context    Context
     * @param activityActions Activity of user
     */
    public static void startActionSendActivity(Context context, List<String> activityActions) {
        Intent intent = new Intent(context, UserActivitySenderService.class);
        intent.setAction(ACTION_SEND_ACTIVITY);
        // putStringArrayListExtra takes an ArrayList, so the given list is copied into one.
        intent.putStringArrayListExtra(SEND_ACTIVITY_EXTRA, new ArrayList<>(activityActions));
        context.startService(intent);
    }
}
