/*
 * Handles taps on a geotracking button. When tracking is not running, it validates the enclosing
 * form, checks location access, writes a new session row to the button's datasource and starts
 * TrackingService with the session details. When tracking is running, it sends the service a stop
 * action instead. Starting runs through validateForm, startServices and start, whose AsyncTask
 * computes the mapped field values and opens the session off the main thread, then returns to the
 * main thread for startTrackingServices and submitForm. The context must be both an Activity and
 * an RxPermissionDispatcherActivity, because the start path casts it to each.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.config.controls.TrackingDataMapping;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceGeotrackingDynamoDbSettings;
import com.solrafen.norranex.database.DataSourceGeotrackingSettings;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.ResultHandler;
import com.solrafen.norranex.service.geotracking.TrackingService;
import com.solrafen.norranex.service.geotracking.TrackingSession;
import com.solrafen.norranex.ui.validation.ValidationResult;
import com.solrafen.norranex.ui.view.CustomProgressDialog;
import com.solrafen.norranex.ui.view.STrackingButtonViewContract;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import io.reactivex.observers.DisposableSingleObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class TrackingButtonListener implements Executor {

    private TrackingButton button;
    private Context context;
    private View parentView;
    private STrackingButtonViewContract view;

    public TrackingButtonListener(Context context, View parentView, STrackingButtonViewContract view, TrackingButton button) {
        this.context = context;
        this.parentView = parentView;
        this.view = view;
        this.button = button;
    }

    @Override
    public void execute() {
        // The view's running flag decides the action, so the same tap toggles between start and
        // stop; only starting is gated by form validation, with status 0 treated as passing.
        if (!view.isRunning()) {
            ValidationResult validationResult = validateForm();
            if (validationResult.getStatus() == 0) {
                startServices(false);
            } else {
                showValidationError(validationResult);
            }
        } else {
            stopServices();
        }
    }

    /**
     * The message is looked up as a localized string key and shown in a dialog that cannot be
     * cancelled, so only the OK button closes it.
     */
    private void showValidationError(final ValidationResult validationResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(Utils.getLocalString(validationResult.getMessage()))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * Only a FormView parent is validated; any other parent gets ValidationResult.OK, so tracking
     * starts without any checks.
     */
    private ValidationResult validateForm() {
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            return formView.formValidate();
        }
        return ValidationResult.OK;
    }

    /**
     * The tracking is identified only by the button's datasource id, sent as a string extra under
     * DATA_SOURCE_ID with the STOP action.
     */
    private void stopServices() {
        String datasourceId = String.valueOf(button.getDatasourceId());

        Intent stopIntent = new Intent(context, TrackingService.class);
        stopIntent.setAction("com.solrafen.norranex.ACTION.STOP");
        stopIntent.putExtra("DATA_SOURCE_ID", datasourceId);
        context.startService(stopIntent);
    }

    /**
     * start runs only on a true result from the location check; a false result does nothing
     * visible and an error is only logged. The quiet flag is passed through unchanged, and execute
     * always passes false.
     */
    private void startServices(final boolean quiet) {
        NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
                .checkLocation((RxPermissionDispatcherActivity) context)
                .subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean permitted) {
                        if (permitted) {
                            start(quiet);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "checkLocation: " + e.getMessage());
                    }
                });
    }

    private void start(final boolean quiet) {
        final int datasourceId = button.getDatasourceId();
        final String datasourceIdStr = String.valueOf(datasourceId);
        // The table name is resolved first, so a missing one stops the start before any dialog,
        // background work or database write.
        final String tableName = getDynamoDbTableName(datasourceId);

        if (tableName == null) {
            Toast.makeText(context, "The tracking has no datasource settings", Toast.LENGTH_SHORT).show();
            return;
        }

        // The start time is captured once in UTC before the task runs, so the session row and the
        // TrackingSession handed to the service carry the same value.
        final String startTime = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime());

        new AsyncTask<Void, Void, String>() {
            private CustomProgressDialog progressDialog;
            private HashMap<String, String> mappedValues;
            private boolean oldViewEnabled = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // In quiet mode no dialog is shown; instead the view is disabled and its previous
                // enabled state is saved for onPostExecute to restore.
                if(!quiet) {
                    progressDialog = CustomProgressDialog.show(((Activity) context),
                            Utils.getLocalString("waitPlease", "Wait please"), true);
                } else {
                    oldViewEnabled = view.isEnabled();
                    view.setEnabled(false);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String sessionId = null;
                final int dataSourceId = button.getDatasourceId();
                // Any exception here, whether from evaluating mapping formulas or from
                // openNewSession failing to write, is logged and leaves sessionId null, which
                // onPostExecute reports with an error toast.
                try {
                    mappedValues = getMappedValues();

                    // The pause applies only when the button has data mappings, so a button
                    // without mappings opens its session at once.
                    if (button.getDataMapping().size() > 0) {
                        // for calculated fields
                        Thread.sleep(3500);
                    }

                    sessionId = openNewSession(startTime, dataSourceId, mappedValues);
                } catch (Exception e) {
                    Timber.e(e, "on Start geotracking");
                }

                return sessionId;
            }

            @Override
            protected void onPostExecute(String sessionId) {
                if (!quiet) {
                    progressDialog.dismiss();
                } else {
                    view.setEnabled(oldViewEnabled);
                }

                // Services start and the form is submitted only after the session row was written;
                // a null id skips both.
                if (sessionId == null) {
                    Toast.makeText(context, "Error while starting geotracking", Toast.LENGTH_SHORT).show();
                } else {
                    startTrackingServices(mappedValues, startTime, sessionId, datasourceIdStr, tableName);
                    submitForm();
                }
            }
        }.execute();
    }

    /**
     * The row is built from a copy of the mapped values plus a fresh guid under sessionId and the
     * startTime; these two keys overwrite any mapped value with the same name. A failed add
     * becomes an IOException, so the caller's catch turns it into a null session id.
     */
    private String openNewSession(final String startTime, int dataSourceId, final Map<String, String> mappedValues) throws Exception {
        final String sessionId = Utils.guid();

        Map<String, String> insertValues = new HashMap<>(mappedValues);
        insertValues.put("sessionId", sessionId);
        insertValues.put("startTime", startTime);

        AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setValues(insertValues);

        if (DataSourceManager.getInstance().add(query).isSuccess()) {
            return sessionId;
        } else {
            throw new IOException("Cannot access remote server");
        }
    }

    /**
     * Creates fake calculated fields for calculating their values and putting them to the table.
     *
     * @return list with fake calculated fields
     */
    private List<Control> getFakeCalculatedFieldsForMapping() {
        List<Control> fakeCalculatedFields = new ArrayList<>();
        int datasourceId = button.getDatasourceId();
        DataSource ds = NorranexApplication.getConfig().getDataSourceById(datasourceId);
        // Each mapping gets one CalculatedField. It is constructed with the mapped field id and
        // takes its result type from the datasource field with that id and its formula from the
        // mapping; its name is a new guid on every call.
        for (TrackingDataMapping trackingDataMapping : button.getDataMapping()) {
            String fName = trackingDataMapping.getFieldId();
            DataType fType = DataType.resolveType(ds.getFieldById(fName).getFieldType());
            CalculatedField cf = new CalculatedField(fName);
            cf.setTypeCalculatedField(fType);
            cf.setName(Utils.guid());
            cf.setFormula(trackingDataMapping.getFormula());
            fakeCalculatedFields.add(cf);
        }
        return fakeCalculatedFields;
    }

    /**
     * Returns an empty map unless the button has mappings and its parent is a FormView with at
     * least one control. Otherwise the form's controls, plus the fake calculated fields, are
     * recalculated against the form's current value. The listener keeps the text value of each
     * non-null result reported under a mapped field id, and a later report for the same name
     * replaces an earlier one.
     */
    private HashMap<String, String> getMappedValues() {
        final HashMap<String, String> result = new HashMap<>();
        if (!button.getDataMapping().isEmpty()) {
            if (parentView instanceof FormView) {
                FormView formView = (FormView) parentView;
                List<Control> controlList = formView.getControl().getControls();
                if (controlList != null && !controlList.isEmpty()) {
                    List<Control> controls = new ArrayList<>(controlList);
                    controls.addAll(getFakeCalculatedFieldsForMapping());
                    ControlValueFormulasManager controlValueFormulasManager = new ControlValueFormulasManager(controls, formView.getValue());
                    ResultHandler.OnValueRecalculatedListener valueRecalculatedListener = new ResultHandler.OnValueRecalculatedListener() {

                        @Override
                        public void valueRecalculated(String name, SValue sValue) {
                            for (TrackingDataMapping trackingDataMapping : button.getDataMapping()) {
                                if (trackingDataMapping.getFieldId().equals(name) && sValue != null) {
                                    result.put(name, sValue.getTextValue());
                                }
                            }
                        }
                    };

                    controlValueFormulasManager.setValueRecalculatedListener(valueRecalculatedListener);
                    controlValueFormulasManager.recalculateAll();
                }
            }
        }
        return result;
    }

    private void startTrackingServices(HashMap<String, String> mappedValues, String startTime, String sessionId, String datasourceId, String tableName) {
        String controlId = button.getControlId();
        // Multiplying by 1000L makes the product a long, so large second counts do not overflow
        // int; a sync time of 30 gives 30000 ms.
        long syncIntervalMs = button.getSynchTime() * 1000L;
        long providerIntervalMs = button.getCollectionTime() * 1000L;
        boolean shouldShowNotification = button.isShowNotification();

        String authorId = String.valueOf(NorranexApplication.getInstance().getUserInfo().getID());
        Intent trackingService = new Intent(context, TrackingService.class);
        trackingService.setAction("com.solrafen.norranex.ACTION.START");
        // Every session parameter travels in one TrackingSession extra on the START intent,
        // including the datasource id as a string and the DynamoDB table name.
        TrackingSession.putExtra(trackingService, new TrackingSession(sessionId, controlId, providerIntervalMs, syncIntervalMs, tableName, datasourceId, authorId, startTime, shouldShowNotification, mappedValues));

        context.startService(trackingService);
    }

    private void submitForm() {
        // The form is submitted only if the button asks for it and the parent is a FormView, and
        // only after a successful start.
        if (button.isNeedSubmitForm() && parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            formView.formSubmit();
        }
    }

    /**
     * The lookup follows two datasources: the geotracking datasource's settings name a second
     * datasource, whose DynamoDB settings hold the table name. A null at any step, including a
     * missing config, returns null.
     */
    private String getDynamoDbTableName(int geotrackingDatasourceId) {
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            return null;
        }

        DataSource ds = config.getDataSourceById(geotrackingDatasourceId);
        if (ds == null) {
            return null;
        }

        DataSourceGeotrackingSettings geotrackingSettings = ds.getGeotrackingSettings();
        if (geotrackingSettings == null) {
            return null;
        }

        DataSource dynamoDS = config.getDataSourceById(geotrackingSettings.getDynamoDataSourceId());
        if (dynamoDS == null) {
            return null;
        }

        DataSourceGeotrackingDynamoDbSettings dynamoDbSettings = dynamoDS.getGeotrackingDynamoDbSettings();
        if (dynamoDbSettings == null) {
            return null;
        }

        return dynamoDbSettings.getTableName();
    }
}
