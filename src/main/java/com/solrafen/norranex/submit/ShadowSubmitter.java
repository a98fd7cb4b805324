/*
 * Submits a UniversalForm without showing it: it builds the form's value, fills it in and posts it
 * synchronously. submit() collects the controls from every page by id and starts an SFormValue on
 * an empty datasource item. It adds the auto-fill values, then gives each control still without a
 * value one from an auto-fill datasource item or a factory default. It then recalculates every
 * formula on the current thread, with this object as the listener, and finally calls execute() to
 * run a SyncFormSubmit in online mode. The controls, formValue and formulasManager fields are set
 * in submit() and read by the recalculation callbacks, so submit() must run before those callbacks
 * can do anything.
 */
package com.solrafen.norranex.submit;

import android.os.Looper;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.ResultHandler;
import com.solrafen.norranex.formulas.tasks.FormulasCurrentThreadScheduler;
import com.solrafen.norranex.formulas.tasks.FormulasHandler;
import com.solrafen.norranex.ui.view.form.FormDatasourceItemAutoFiller;
import com.solrafen.norranex.ui.view.form.FormFieldsAutoFiller;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShadowSubmitter implements ResultHandler.OnDefaultValueRecalculatedListener, ResultHandler.OnValueRecalculatedListener {
    private final UniversalForm control;
    private Map<String, Control> controls;
    private SFormValue formValue;
    private Looper looper;
    private ControlValueFormulasManager formulasManager;

    public ShadowSubmitter(UniversalForm control, Looper looper) {
        this.control = control;
        this.looper = looper;
    }

    public void submit() {
        // Must be filled before formulas run, because valueRecalculated looks each control up in
        // this map by id.
        controls = getAllControls(control);
        formValue = getFormValue(control);
        //update formValue
        List<SValue> values = (new FormFieldsAutoFiller()).getAutoFillValues(control);
        formValue.addControlValues(values);
        //add empty values
        FormDatasourceItemAutoFiller formDatasourceItemAutoFiller = new FormDatasourceItemAutoFiller(0);
        formDatasourceItemAutoFiller.setKey(formValue.getKey());
        DatasourceItem autoFillItem = formDatasourceItemAutoFiller.getAutoFillDatasourceItem(control, formValue.getDatasourceItem(), formValue.getMode());

        // Only controls still lacking a value are filled. When an auto-fill item exists, a control
        // it has no value for stays empty, with no factory default as fallback. The factory
        // default is used only when there is no auto-fill item at all.
        for (Control c : controls.values()) {
            if (formValue.getValueByControlId(c.getControlId()) == null) {
                if (autoFillItem != null) {
                    SValue value = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, c);
                    if (value != null) {
                        value.setControlId(c.getControlId());
                        formValue.addControlValue(value);
                    }
                } else {
                    SValue val = SValueFactory.createControlValue(c, formValue.getDatasourceItem());
                    formValue.addControlValue(val);
                }
            }
        }
        //recalculate formula
        FormulasHandler handler = new FormulasHandler(new FormulasCurrentThreadScheduler());
        formulasManager = new ControlValueFormulasManager(controls.values(), formValue, handler);
        formulasManager.setValueRecalculatedListener(this);
        formulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager.recalculateAll();
        //submit,
        execute();
    }


    /**
     * Controls are keyed by control id, so a control on a later page replaces an earlier one with
     * the same id. A null or empty page list gives an empty map, and then nothing is filled or
     * recalculated.
     */
    private Map<String, Control> getAllControls(UniversalForm control) {
        Map<String, Control> controls = new HashMap<>();
        List<NorranexPage> pages = control.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (NorranexPage page : pages) {
                for (Control c : page.getControls()) {
                    controls.put(c.getControlId(), c);
                }
            }
        }
        return controls;
    }

    private SFormValue getFormValue(UniversalForm control) {
        DatasourceItem datasourceItem = makeDatasourceItem();
        SFormValue formValue = new SFormValue(control.getControlId());
        formValue.setDatasourceItem(datasourceItem);

        FormAction dataSourceAction = control.getDataSourceAction();
        if (dataSourceAction != null) {
            // UPDATE and ADD both set the same mode value 2. Any other submission type, or a form
            // with no datasource action, keeps the SFormValue's default mode.
            switch (dataSourceAction.getSubmissionType()) {
                case UPDATE:
                    formValue.setMode(2);
                    break;
                case ADD:
                    formValue.setMode(2);
                    break;
            }
        }
        return formValue;
    }

    private DatasourceItem makeDatasourceItem() {
        // Need this for formulas which contains from datasource only
        return DatasourceItem.createEmpty();
    }

    @Override
    public void valueRecalculated(String controlId, SValue value) {
        Control control = controls.get(controlId);
        // formValue is still null before submit(), so callbacks that arrive earlier are ignored.
        if (formValue != null) {
            SValue clone = SValueFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
            clone.setTextValue(value.getTextValue());
            clone.setEmpty(false);
            formValue.addControlValue(clone);
            formulasManager.getFormValue().addControlValue(clone);
        }
    }

    @Override
    public void defaultValueRecalculated(String controlId, SValue value) {
        valueRecalculated(controlId, value);
    }


    /**
     * Sends formValue with the form's actions as a new request with the DEFAULT report type. The
     * online flag is true, and neither the finished state nor the results of the submit are read
     * afterwards.
     */
    public void execute() {
        List<FormAction> actions = SubmitUtils.getFormAction(control);

        // A form with no action list is not submitted at all.
        if (actions == null) {
            return;
        }

        SubmitUtils.clearActions(actions, control, formValue);

        SubmitInfoRecord info = SubmitUtils.getSubmitInfo();

        SubmitFormData data = new SubmitFormData(control);
        data.setActions(actions);
        data.setFormValue(formValue);
        data.setSubmitInfo(info);
        data.setFormRequestId(Utils.guid());
        data.setReportType(FormSubmitTaskRecord.UserChosenReportType.DEFAULT);

        SyncFormSubmit formSubmit = new SyncFormSubmit();
        formSubmit.submit(data, true);
    }

}
