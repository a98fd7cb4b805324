/*
 * Runs a form action's custom command against a datasource through the network requestor and turns
 * the response into an action result. The form's values become the input clause, and the bound
 * datasource item's raw fields, or its parent's when the item itself is empty, become the set
 * clause; both are sent as JSON objects with user, app and device identity. Any exception yields a
 * failed result carrying the exception message, and the task is never allowed to run offline.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.database.DataSourceCustomCommandResult;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.CustomListOperationCommand;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class CustomDataSourceCommandTask extends FormSubmitTask {
    private Config config;

    public CustomDataSourceCommandTask(final Config config, final FormAction formAction, final SFormValue formValue) {
        super(formAction, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        final FormAction formAction = getAction();
        ActionResult result = null;
        // The finished flag is set only when the command returns; after an exception it keeps its
        // earlier value, false unless set before.
        try {
            result = sendCustomCommand(formAction, getFormValue());
            setSuccessfullyFinished(result.isSuccess());
        } catch (final Exception e) {
            Timber.e(e);
            result = new ActionResult(false);
            result.setResult(e.getMessage());
        }
        setActionResult(result);
    }

    private ActionResult sendCustomCommand(final FormAction formAction, final SFormValue formValue) throws IOException {
        // Built from the form values by DataSourceUtils with the config, and sent as the input
        // clause.
        final Map<String, String> inputsMap = DataSourceUtils.getValuesForCustomCommand(config, formValue.getValues());
        final HashMap<String, String> fieldMap = new HashMap<String, String>();
        final DatasourceItem datasourceItem = formValue.getDatasourceItem();
        // With no item, or an empty item whose parent is null or empty, the set clause ends up as
        // the empty JSON object {}.
        if (datasourceItem != null) {
            if (!datasourceItem.isEmpty()) {
                fieldMap.putAll(datasourceItem.getRawValues());
            } else if (datasourceItem.getParentItem() != null && !datasourceItem.getParentItem().isEmpty()) {
                fieldMap.putAll(datasourceItem.getParentItem().getRawValues());
            }
        }
        final CustomListOperationCommand customListOperationCommand = createCustomListOperationCommand(formAction.getCommand(), formAction.getDataSourceId(), fieldMap, inputsMap);
        final DataSourceCustomCommandResult dataSourceCustomCommand = getRequestor().executeCustomListOperation(customListOperationCommand);
        final ActionResult actionResult = new ActionResult();
        actionResult.setSuccess(dataSourceCustomCommand.isSuccess());
        // Only ERROR_CUSTOM failures carry the server's message; other failures leave the result
        // text unset.
        if (!actionResult.isSuccess() && dataSourceCustomCommand.getErrorCode() == DataSourceUtils.ERROR_CUSTOM) {
            actionResult.setResult(dataSourceCustomCommand.getErrorMessage());
        }
        return actionResult;
    }

    private CustomListOperationCommand createCustomListOperationCommand(final String command,
                                                                        final int dataSourceId,
                                                                        final HashMap<String, String> updateValues,
                                                                        final Map<String, String> whereValues) {
        final int appId = this.config.getAppDbId();
        final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        // getID is called on the user info directly, so a null user info throws here and run
        // reports it as a failed result.
        final int userId = userInfo.getID();
        final String userInfoJson = NewNorranexRequestor.getUserInfo(userInfo).toString();
        final String deviceId = Utils.getDeviceId();

        // JSONObject(Map) writes each entry as a string property, e.g. a map of qty to 2 becomes
        // {"qty":"2"}.
        final JSONObject jsonSetObject = new JSONObject(updateValues);
        final String setClause = jsonSetObject.toString();
        final JSONObject jsonWhereObject = new JSONObject(whereValues);
        final String whereClause = jsonWhereObject.toString();


        return new CustomListOperationCommand.Builder(command)
                .setUserId(userId)
                .setAppDbId(appId)
                .setDataSourceId(dataSourceId)
                .setSetClause(setClause)
                .setInputClause(whereClause)
                .setDeviceId(deviceId)
                .setUserInfo(userInfoJson)
                .build();
    }

    @Override
    public boolean canRunOffline() {
        return false;
    }
}
