/*
 * Submits a form in the background without ever displaying it. After an optional confirmation
 * dialog, a FormValueMaker builds the complete form value on an io thread, and the result comes
 * back on the main thread to choose a report format and run a SimpleSubmitter. The value is
 * assembled from the parent form value, auto-filled fields, an auto-filled datasource item and
 * per-control defaults, and then a full formula recalculation whose value callbacks write back
 * into that same form value. The wrapped view shows a loading indicator and stays disabled from
 * the start until submission finishes or fails, or until value preparation fails.
 * setInvalidateListener must be called before a submission completes, because finish reads that
 * reference.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.SubmitConfirmationSettings;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.ResultHandler;
import com.solrafen.norranex.formulas.tasks.FormulasCurrentThreadScheduler;
import com.solrafen.norranex.formulas.tasks.FormulasHandler;
import com.solrafen.norranex.interfaces.InvalidateListener;
import com.solrafen.norranex.submit.SimpleSubmitter;
import com.solrafen.norranex.submit.Submitter;
import com.solrafen.norranex.ui.view.SViewProgressWrapper;
import com.solrafen.norranex.ui.view.form.FormDatasourceItemAutoFiller;
import com.solrafen.norranex.ui.view.form.FormFieldsAutoFiller;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvisibleSubmitListener implements Executor {
    private Context context;
    private UniversalForm control;
    private SFormValue parentFormValue;
    private String key;

    /**
     * Both references are weak, so the listener and the progress view can be collected while a
     * submission is running; each use checks get() for null first.
     */
    private WeakReference<InvalidateListener> invalidateListener;
    private WeakReference<SViewProgressWrapper> view;
    /**
     * Kept in a field for as long as this listener lives, and replaced by each new submission.
     */
    private SimpleSubmitter submitter;

    public InvisibleSubmitListener(Context context, UniversalForm form, SFormValue parentValue, String key, SViewProgressWrapper view) {
        this.control = form;
        this.context = context;
        this.parentFormValue = parentValue;
        this.key = key;
        this.view = new WeakReference<>(view);
    }

    @Override
    public void execute() {
        // With popup settings, the submit only runs from the dialog's positive button; the
        // negative button has no listener and just closes the dialog.
        if (control.getPopupSettings() != null) {
            SubmitConfirmationSettings popupSettings = control.getPopupSettings();

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(popupSettings.getPopupTitle())
                    .setMessage(popupSettings.getPopupMessage())
                    .setNegativeButton(popupSettings.getPopupCancelTitle(), null)
                    .setPositiveButton(popupSettings.getPopupOKTitle(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            executeInvisibleSubmit();
                        }
                    })
                    .create();
            alertDialog.show();
        } else {
            executeInvisibleSubmit();
        }
    }

    private void executeInvisibleSubmit() {
        // The indicator is shown and the view disabled before any work starts, so the button stays
        // disabled while the value is prepared.
        showLoadingIndicator(true);
        // subscribeOn runs value preparation on an io thread, and observeOn delivers the result to
        // the main thread, where submit shows UI.
        Single.create(new SingleOnSubscribe<SFormValue>() {
            @Override
            public void subscribe(SingleEmitter<SFormValue> e) throws Exception {
                FormValueMaker valueMaker = new FormValueMaker(control, parentFormValue, key);
                SFormValue formValue = valueMaker.prepareFormValue();

                // Emitting only when not disposed avoids delivering a result to an observer that
                // has already gone away.
                if (!e.isDisposed()) {
                    e.onSuccess(formValue);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<SFormValue>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(SFormValue formValue) {
                        submit(formValue);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure while preparing the value only restores the view; nothing is
                        // submitted and the error is dropped.
                        showLoadingIndicator(false);
                    }
                });
    }

    private void submit(SFormValue formValue) {
        // The chosen report type arrives through the callback, and submission starts only from
        // there.
        FormView.chooseReportFormat(context, control, formValue, reportType -> startSubmission(formValue, reportType));
    }

    private void startSubmission(final SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType reportType) {
        List<FormAction> formAction = SubmitUtils.getFormAction(control);
        // Connectivity is sampled once at this point and handed to the submitter as the state at
        // the time of the tap.
        boolean isConnected = Utils.isConnected();

        submitter = new SimpleSubmitter(context, control,
                formValue, formAction, isConnected, reportType);
        // The finished and error callbacks both go through finish, so either outcome clears the
        // indicator and notifies the invalidate listener.
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
            }

            @Override
            public void onSubmissionFinished() {
                finish();
            }

            @Override
            public void onSubmissionError(Throwable t) {
                finish();
            }
        });

        submitter.submit();
    }

    /**
     * Notifies the invalidate listener with this instance, then hides the indicator and re-enables
     * the view.
     */
    private void finish() {
        if (invalidateListener.get() != null) {
            invalidateListener.get().invalidated(this);
        }

        showLoadingIndicator(false);
    }

    /**
     * Shows or hides the wrapper's indicator and sets enabled to the opposite, so the view is
     * disabled exactly while loading; it does nothing once the view has been collected.
     */
    private void showLoadingIndicator(boolean show) {
        if (view.get() != null) {
            view.get().showLoadingIndicator(show);
            view.get().setEnabled(!show);
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = new WeakReference<>(invalidateListener);
    }

    /**
     * Builds a complete SFormValue for the form without any view, then runs its formulas. It acts
     * as all five formula listeners, but only value changes are stored.
     */
    private static class FormValueMaker implements ResultHandler.OnDefaultValueRecalculatedListener,
            ResultHandler.OnEnableRecalculatedListener,
            ResultHandler.OnItemListValueRecalculatedListener,
            ResultHandler.OnShowRecalculatedListener,
            ResultHandler.OnValueRecalculatedListener {

        private UniversalForm control;
        private SFormValue parentFormValue;
        private String key;

        /**
         * Every control of every page, keyed by control id; filled in prepareFormValue and read by
         * the formula manager and by valueRecalculated.
         */
        private Map<String, Control> controls;

        private ControlValueFormulasManager formulasManager;

        private SFormValue formValue;

        FormValueMaker(UniversalForm control, SFormValue parentFormValue, String key) {
            this.control = control;
            this.parentFormValue = parentFormValue;
            this.key = key;
        }

        /**
         * Must run before any formula callback, since valueRecalculated reads the controls map and
         * the formValue that are set here.
         */
        SFormValue prepareFormValue() {
            formValue = new SFormValue(control.getControlId());
            formValue.setDatasourceItem(makeDatasourceItem(parentFormValue));
            formValue.setParentValue(parentFormValue);
            formValue.setParentControlId(parentFormValue.getControlId());
            formValue.setKey(key);

            // The mode follows the data source action: UPDATE gives edit mode and ADD gives add
            // mode. Any other type, or no action at all, leaves the mode that SFormValue starts
            // with.
            FormAction action = control.getDataSourceAction();
            if (action != null) {
                switch (action.getSubmissionType()) {
                    case UPDATE:
                        formValue.setMode(SFormValue.MODE_EDIT);
                        break;

                    case ADD:
                        formValue.setMode(SFormValue.MODE_ADD);
                        break;

                    default:
                        break;
                }
            }

            controls = new HashMap<>();

            // When a control id appears on two pages, the control from the later page is kept,
            // because put overwrites.
            for (NorranexPage page : control.getPages()) {
                // Inside these loops, control is the page's control, which shadows the form field
                // of the same name.
                for (Control control : page.getControls()) {
                    controls.put(control.getControlId(), control);
                }
            }

            FormFieldsAutoFiller autoFiller = new FormFieldsAutoFiller();
            autoFiller.setKey(formValue.getKey());
            // Auto-fill values go in first, so the loop below only creates values for controls
            // that still have none.
            List<SValue> values = autoFiller.getAutoFillValues(control);
            formValue.addControlValues(values);

            // The datasource auto-filler replaces the item built by makeDatasourceItem only when
            // it returns one.
            FormDatasourceItemAutoFiller datasourceAutoFiller = new FormDatasourceItemAutoFiller(0);
            datasourceAutoFiller.setKey(formValue.getKey());
            DatasourceItem datasourceItem = datasourceAutoFiller.getAutoFillDatasourceItem(control,
                    formValue.getDatasourceItem(), formValue.getMode());
            if (datasourceItem != null) {
                formValue.setDatasourceItem(datasourceItem);
            }

            // For each control without a value, a value read from the auto-filled datasource item
            // is preferred and tagged with the control id. Otherwise a fresh value is made from
            // the control and the form's current datasource item.
            for (Control control : controls.values()) {
                SValue value = formValue.getValueByControlId(control.getControlId());
                if (value == null) {
                    if (datasourceItem != null) {
                        value = DataSourceUtils.getValueFromDatasourceItem(datasourceItem, control);
                        if (value != null) {
                            value.setControlId(control.getControlId());
                        }
                    }

                    if (value == null) {
                        value = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                    }

                    formValue.addControlValue(value);
                }
            }

            // Recalculation runs after every control has a value, so the formulas see the complete
            // form.
            recalculateFormValue();
            return formValue;
        }

        /**
         * With no parent value this returns an empty item. A child in a new data source is made
         * only when the parent's parent control is an AdvancedControl, this form has a data source
         * action whose data source exists, and that id differs from the parent item's data source
         * id. In every other case the result is an empty item whose parent is the parent value's
         * item.
         */
        private DatasourceItem makeDatasourceItem(SFormValue parentFormValue) {
            if (parentFormValue == null) {
                return DatasourceItem.createEmpty();
            }

            DatasourceItem datasourceItem = null;

            Control parentControl = NorranexApplication.getConfig().getControlById(parentFormValue.getParentControlId());
            if (parentControl instanceof AdvancedControl) {
                FormAction action = control.getDataSourceAction();
                if (action != null) {
                    DataSource ds = NorranexApplication.getConfig().getDataSourceById(action.getDataSourceId());
                    if (ds != null) {
                        if (ds.getId() != parentFormValue.getDatasourceItem().getDataSourceId()) {
                            datasourceItem = DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), ds.getId());
                        }
                    }
                }
            }

            if (datasourceItem == null) {
                datasourceItem = DatasourceItem.createEmpty();
                datasourceItem.setParentItem(parentFormValue.getDatasourceItem());
            }

            return datasourceItem;
        }

        private void recalculateFormValue() {
            FormulasHandler formulasHandler = new FormulasHandler(new FormulasCurrentThreadScheduler());
            formulasManager = new ControlValueFormulasManager(controls.values(), formValue, formulasHandler);
            formulasManager.setEnabled(true);
            formulasManager.setKey(formValue.getKey());
            // This maker fills the five listener slots and the sixth is left null, so results
            // reach formValue only through the callbacks below.
            formulasManager.setListeners(
                    this,
                    this,
                    this,
                    this,
                    this,
                    null
            );
            formulasManager.recalculateAll(false, false, null);
        }

        /**
         * Default value changes are stored the same way as ordinary value changes.
         */
        @Override
        public void defaultValueRecalculated(String controlId, SValue newValue) {
            valueRecalculated(controlId, newValue);
        }

        /**
         * Enable, show and item-list changes have no effect here; only values are kept.
         */
        @Override
        public void enableRecalculated(String controlId, boolean enable) {

        }

        @Override
        public void itemListValueRecalculated(String updatedControlId, String sourceControlId, SValue newValue) {

        }

        @Override
        public void showRecalculated(String controlId, boolean show) {

        }

        /**
         * Builds a new value for the control from its definition and the parent of the form's
         * datasource item. It copies only the text of the recalculated value, marks the value
         * non-empty and adds it to formValue.
         */
        @Override
        public void valueRecalculated(String controlId, SValue newValue) {
            Control recalculatedControl = controls.get(controlId);

            if (formValue != null) {
                SValue recalculatedValue = SValueFactory.createControlValue(recalculatedControl,
                        formValue.getDatasourceItem().getParentItem());
                recalculatedValue.setTextValue(newValue.getTextValue());
                recalculatedValue.setEmpty(false);

                formValue.addControlValue(recalculatedValue);
            }
        }
    }
}
