/*
 * Builds a data-entry form from an advanced control's data source. On the first config lookup,
 * init turns each visible field into a text or date input, registers it in the config's control
 * map and attaches one submit action in add or edit mode. Fields are taken in the map's iteration
 * order, which becomes the top-to-bottom order, and createConstraints ties each input to the one
 * placed before it.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.AdvancedControlAction;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.ui.view.Constraint;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The add or edit form of an advanced list that names no form of its own: one input per visible
 * field of the list's data source, stacked down the page, submitted to that data source. The
 * inputs are built on the first lookup, once the data sources are known.
 */
public class AdvancedControlDefaultForm extends UniversalFormControl implements DynamicControl {

    /**
     * Gives the form its title, the data source id that generateInputs reads and the control the
     * submit action is built from.
     */
    private transient AdvancedControl advancedControl;
    /**
     * ADD makes the action use SFormValue.MODE_ADD; any other value, null included, gives
     * MODE_EDIT.
     */
    private DataSourceEnums.SubmissionType submissionType;
    /**
     * Stays true even if init throws partway, so later lookups do not try the build again.
     */
    private boolean isInit = false;

    public AdvancedControlDefaultForm() {
    }

    /**
     * controlId comes from the caller and every input id is derived from it; the inputs and the
     * action are made on the first lookup, not here.
     */
    public AdvancedControlDefaultForm(AdvancedControl advancedControl, DataSourceEnums.SubmissionType submissionType, String controlId) {
        this.advancedControl = advancedControl;
        this.submissionType = submissionType;
        setControlType(ControlType.FULL_SCREEN);
        setControlId(controlId);
        setTitle(advancedControl.getTitle());
        setShowSubmitButton(true);
        setActionAfterSubmit(ActionAfterSubmit.CLOSE);
    }

    @Override
    public Control getControl(Config config) {
        if (!isInit) {
            // Set first: building the action looks forms up in the config, which may lead back here.
            isInit = true;
            init(config);
        }
        return this;
    }

    private void init(Config config) {
        // Inputs are set before the action is built, so the form already holds them if building
        // the action leads back to getControl.
        setControls(generateInputs(config));
        setActions(Collections.singletonList(AdvancedControlAction.from(advancedControl,
                submissionType == DataSourceEnums.SubmissionType.ADD ? SFormValue.MODE_ADD : SFormValue.MODE_EDIT)));
    }

    /**
     * Text, number, address and choice fields get a text input, date and time fields a date input;
     * media, location and hidden fields get none. Input ids are the form id plus the field id.
     */
    private List<Control> generateInputs(Config config) {
        List<Control> controls = new ArrayList<>();
        DataSource dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        // An unknown data source id gives an empty input list, not an error; init still attaches
        // the action.
        if (dataSource == null) {
            return controls;
        }
        // Sizes follow the text size: with 16, padding is 8 and each field is 48 tall, and a
        // 360-wide canvas gives a width of 344.
        final float fontSize = config.getInitTextSize();
        final int padding = Math.round(fontSize / 2);
        final int fieldHeight = Math.round(fontSize * 3);
        final int width = (int) (config.getCanvasSettings().getWidth() - padding * 2);

        // Constraint.PARENT doubles as the mark for "no input placed yet", which createConstraints
        // checks.
        String previousControlId = Constraint.PARENT;
        int top = padding;
        for (Map.Entry<String, DataField> entry : dataSource.getFields().entrySet()) {
            DataField field = entry.getValue();
            // A hidden field leaves top and previousControlId untouched, so the next input takes
            // its slot.
            if (field.isHidden()) {
                continue;
            }
            NorranexButton cell = new NorranexButton();
            cell.setControlId(getControlId() + "_" + field.getId());
            cell.setName(field.getName());
            cell.setFrame(new NorranexFrame(top, padding, width, fieldHeight));
            cell.setConstraints(createConstraints(previousControlId, padding, fieldHeight));

            Control input = createInput(cell, field);
            // A field type with no input is skipped after its cell is built, again without leaving
            // a gap.
            if (input == null) {
                continue;
            }
            // Each input is added to the config's control map as it is made; a second build would
            // add the same ids again, which isInit prevents.
            config.addControlToControlMap(input);
            controls.add(input);
            previousControlId = input.getControlId();
            // With padding 8 and height 48, the tops run 8, 64, 120, one padding apart.
            top += fieldHeight + padding;
        }
        return controls;
    }

    private Control createInput(NorranexButton cell, DataField field) {
        switch (field.getFieldType()) {
            case DataField.DATAFIELD_TYPE_DATE:
            case DataField.DATAFIELD_TYPE_DATETIME:
            case DataField.DATAFIELD_TYPE_TIME:
            case DataField.DATAFIELD_TYPE_FULL_TIME:
                DatetimeInput dateInput = new DatetimeInput(cell, new JsonObject());
                dateInput.setFormat(DataType.resolveType(field.getFieldType()));
                dateInput.setPlaceHolder(field.getName());
                dateInput.setFieldId(FieldId.fromDataField(field));
                return dateInput;
            case DataField.DATAFIELD_TYPE_IMAGE:
            case DataField.DATAFIELD_TYPE_VIDEO:
            case DataField.DATAFIELD_TYPE_AUDIO:
            case DataField.DATAFIELD_TYPE_PHOTO_SET:
            case DataField.DATAFIELD_TYPE_LOCATION:
            case DataField.DATAFIELD_TYPE_DATASOURCEITEM:
                return null;
            default:
                // Every other type, unknown ones included, becomes a text input; only the numeric
                // type switches its data type to NUMBER.
                TextInput textInput = new TextInput(cell, new JsonObject());
                if (DataField.DATAFIELD_TYPE_NUMERIC.equals(field.getFieldType())) {
                    textInput.setDataType(DataType.NUMBER);
                }
                textInput.setPlaceHolder(field.getName());
                textInput.setFieldId(FieldId.fromDataField(field));
                return textInput;
        }
    }

    /**
     * The first input hangs from the page's top, every later one from the bottom of the one before
     * it, so the inputs stack with one padding between them.
     */
    private List<Constraint> createConstraints(String previousControlId, int padding, int fieldHeight) {
        boolean first = Constraint.PARENT.equals(previousControlId);
        List<Constraint> constraints = new ArrayList<>();
        // A left edge one padding in from the parent and a width of the parent's minus two
        // paddings give equal side margins: a 360-wide parent with padding 8 leaves 344.
        constraints.add(new Constraint(Constraint.ConstraintType.LEFT, Constraint.PARENT, Constraint.BindedProperty.LEFT, padding, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.TOP, previousControlId,
                first ? Constraint.BindedProperty.TOP : Constraint.BindedProperty.BOTTOM, padding, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.WIDTH, Constraint.PARENT, Constraint.BindedProperty.WIDTH, -padding * 2, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.HEIGHT, null, null, fieldHeight, 1.0));
        return constraints;
    }

    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }
}
