/*
 * Shows the signed-in user's addresses as a full-screen list in which each row is a stack of six
 * text labels bound to the Line1, Line2, City, State, Country and Zip fields. The first getControl
 * call runs init once. init sizes the rows from the configured text size, builds and registers the
 * labels, and registers add and update forms under ids derived from the address input. When a
 * query's data source is found, assignSearchFilter narrows it to rows whose norranex_userid equals
 * the user's id. Add, update and delete are granted, while search, sorting, sharing and refresh
 * are turned off.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedListControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.view.Constraint;
import com.solrafen.norranex.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

public class AdvancedAddressList extends AdvancedListControl implements DynamicControl {
    private AddressInput addressInput;
    /**
     * Set after the first init, so later getControl calls return the built list without
     * registering the labels and forms again.
     */
    private boolean isInit = false;

    public AdvancedAddressList() {
    }

    /**
     * Keeps its own reference to the input because the empty message and the form ids are read
     * from it.
     */
    public AdvancedAddressList(AddressInput button) {
        super(button);
        addressInput = button;
    }

    @Override
    public Control getControl(Config config) {
        // The flag is set only after init returns, so if init throws, the next call runs it again.
        if (!isInit) {
            init(config);
            isInit = true;
        }
        return this;
    }

    public void init(Config config) {
        final int themeTextColor = config.getAppTheme().getForegroundColor();
        final float fontSize = config.getInitTextSize();
        // For fontSize 15, padding is Math.round(7.5) = 8 and fieldHeight is 30.
        final int padding = Math.round(fontSize / 2);
        final int fieldHeight = Math.round(fontSize * 2);

        setCellControls(generateCellControls(padding, fieldHeight, fontSize, themeTextColor));
        // A row holds six labels of fieldHeight each, so with fieldHeight 30 a row is 180 tall.
        setCellViewHeight(getCellControls().size() * fieldHeight);

        final String addControlId = getAddFormControlId();
        // Both forms share this list and the address input and differ only in submission type.
        // They are stored under the ids that the form id getters return.
        config.addDynamicControl(addControlId, new ListInputAddEditForm(this, addressInput, DataSourceEnums.SubmissionType.ADD, addControlId));
        final String updateControlId = getUpdateFormControlId();
        config.addDynamicControl(updateControlId, new ListInputAddEditForm(this, addressInput, DataSourceEnums.SubmissionType.UPDATE, updateControlId));

        setEmptyDataMessage(addressInput.getEmptyMessage());
    }

    /**
     * Labels are built top to bottom: each frame sits one fieldHeight below the last, and each top
     * constraint is chained to the previous label's id. Every label goes into the config's control
     * map as well as into the returned list. The canvas width comes from the application config,
     * not from init's argument.
     */
    private List<Control> generateCellControls(int padding, int fieldHeight, float fontSize, int themeTextColor) {
        Config config = NorranexApplication.getConfig();
        List<Control> controls = new ArrayList<Control>();
        String cellControlsPrefix = getControlId();
        // Leaves padding on both sides: a 360-wide canvas with padding 8 gives 344, and constant
        // is the matching -16 offset on the parent width.
        int width = (int) (config.getCanvasSettings().getWidth() - padding * 2);
        int constant = -padding * 2;
        int top = 0;
        NorranexFrame frame = new NorranexFrame(top, padding, width, fieldHeight);
        Label addressLine1 = generateLabelControl(frame, fontSize, themeTextColor, config, cellControlsPrefix + "_line1_label", "address line 1", FieldId.fromString("Line1"));
        // Passing "parent" ties the first label's top to the parent's top. Each later block passes
        // the previous label's id, so the order of the blocks sets the order on screen.
        setStandardConstraints(addressLine1, "parent", padding, constant, fieldHeight);
        String previousControlId = addressLine1.getControlId();
        config.addControlToControlMap(addressLine1);
        controls.add(addressLine1);

        top += fieldHeight;
        Label addressLine2 = generateLabelControl(new NorranexFrame(top, padding, width, fieldHeight), fontSize, themeTextColor, config, cellControlsPrefix + "_line2_label", "address line 2", FieldId.fromString("Line2"));
        setStandardConstraints(addressLine2, previousControlId, padding, constant, fieldHeight);
        previousControlId = addressLine2.getControlId();
        config.addControlToControlMap(addressLine2);
        controls.add(addressLine2);

        top += fieldHeight;
        Label addressCity = generateLabelControl(new NorranexFrame(top, padding, width, fieldHeight), fontSize, themeTextColor, config, cellControlsPrefix + "_city_label", "city", FieldId.fromString("City"));
        setStandardConstraints(addressCity, previousControlId, padding, constant, fieldHeight);
        previousControlId = addressCity.getControlId();
        config.addControlToControlMap(addressCity);
        controls.add(addressCity);

        top += fieldHeight;
        Label addressState = generateLabelControl(new NorranexFrame(top, padding, width, fieldHeight), fontSize, themeTextColor, config, cellControlsPrefix + "_state_label", "state", FieldId.fromString("State"));
        setStandardConstraints(addressState, previousControlId, padding, constant, fieldHeight);
        previousControlId = addressState.getControlId();
        config.addControlToControlMap(addressState);
        controls.add(addressState);

        top += fieldHeight;
        Label addressCountry = generateLabelControl(new NorranexFrame(top, padding, width, fieldHeight), fontSize, themeTextColor, config, cellControlsPrefix + "_country_label", "country", FieldId.fromString("Country"));
        setStandardConstraints(addressCountry, previousControlId, padding, constant, fieldHeight);
        previousControlId = addressCountry.getControlId();
        config.addControlToControlMap(addressCountry);
        controls.add(addressCountry);

        top += fieldHeight;
        Label addressZip = generateLabelControl(new NorranexFrame(top, padding, width, fieldHeight), fontSize, themeTextColor, config, cellControlsPrefix + "_zip_label", "zip code", FieldId.fromString("Zip"));
        setStandardConstraints(addressZip, previousControlId, padding, constant, fieldHeight);
        config.addControlToControlMap(addressZip);
        controls.add(addressZip);
        return controls;
    }

    /**
     * Left is padding in from the parent, and top follows either the parent's top or the previous
     * control's bottom. Width is the parent width plus the negative constant. Height is a fixed
     * fieldHeight with no anchor control.
     */
    private void setStandardConstraints(Label label, String previousControlId, int padding, int constant, int fieldHeight) {
        List<Constraint> constraints = new ArrayList<Constraint>();
        constraints.add(new Constraint(Constraint.ConstraintType.LEFT, "parent", Constraint.BindedProperty.LEFT, padding, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.TOP, previousControlId, previousControlId.equals("parent")? Constraint.BindedProperty.TOP : Constraint.BindedProperty.BOTTOM, 0, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.WIDTH, "parent", Constraint.BindedProperty.WIDTH, constant, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.HEIGHT, null, null, fieldHeight, 1.0));
        label.setConstraints(constraints);

    }

    /**
     * Wraps a new button holding the id and frame in a left-aligned, vertically centred label with
     * the given text, bound through fieldId to one data field.
     */
    private Label generateLabelControl(NorranexFrame frame, float fontSize, int themeTextColor, Config config, String id, String name, FieldId fieldId) {
        NorranexButton cell = new NorranexButton();
        cell.setControlId(id);
        cell.setFrame(frame);
        Label label = new Label(cell);
        label.setText(name);
        label.setTextAlignment("left");
        label.setVerticalAlign("middle");
        label.setFontSize(fontSize);
        label.setColor(themeTextColor);
        label.setTextFieldId(fieldId);
        return label;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public boolean isShowShareButton() {
        return false;
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        super.assignSearchFilter(query);
        DataSource ds = NorranexApplication.getConfig().getDataSourceById(query.getDataSourceId());
        if (ds != null) {
            // Restrict the results to the current user's records
            List<WhereItem> searchItems = new ArrayList<WhereItem>();
            DataField idField = ds.getFieldById("norranex_userid");
            // The id is compared as a string and joined with AND. idField is used as getFieldById
            // returns it, with no null check.
            WhereItem idItem = new WhereItem(idField, AdvancedSearchCondition.EQUALS, String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()), "AND");
            searchItems.add(idItem);
            searchItems.addAll(query.getWhereItems());
            query.setWhereItems(searchItems);
        }
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    @Override
    public String getEmptyDataMessage() {
        return addressInput.getEmptyMessage();
    }

    @Override
    public String getAddFormControlId() {
        // For an input id "addr" the forms are keyed "addr_add" and "addr_update", the same keys
        // that init registers them under.
        return addressInput.getControlId() + "_add";
    }

    @Override
    public String getUpdateFormControlId() {
        return addressInput.getControlId() + "_update";
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public int getDataSourceId() {
        return -4;
    }

    @Override
    public boolean isUserHasAddPermission() {
        // The three permission checks return true for every user.
        return true;
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return true;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public boolean isShowRefreshButton() {
        return false;
    }
}
