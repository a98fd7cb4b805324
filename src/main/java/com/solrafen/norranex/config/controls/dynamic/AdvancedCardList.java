/*
 * Backs a full-screen list of stored cards, each row a card number label beside a square brand
 * image, and implements the whole advanced-control interface itself. The two-argument constructor
 * calls init, which registers add and update forms under ids derived from the card input and pins
 * the list to fill its parent. Row controls exist only after generateCellControls runs; before
 * that, getCellControls returns null. Most other interface methods return a fixed null, false,
 * true or empty value, so search, sharing, reports and detail views report nothing.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.google.common.base.Optional;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.view.Constraint;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvancedCardList implements AdvancedControl, DynamicControl {
    private CardInput cardInput;
    private List<Constraint> constraints;
    private List<Control> cellControls;
    private NorranexFrame frame;
    /**
     * Created with the instance. getSortOptions hands out this object's list and
     * getServerSearchOptions this object itself, so callers see and share any changes made to
     * them.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();

    /**
     * Leaves cardInput, constraints and frame null and skips init. Methods that read cardInput,
     * such as getControlId, throw NullPointerException on an instance built this way.
     */
    public AdvancedCardList() {

    }

    /**
     * The constraints copied from the input are replaced when init runs on the next line, so this
     * constructor always ends with the list's own fill-parent constraints.
     */
    public AdvancedCardList(CardInput button, Config config) {
        this.cardInput = button;
        this.constraints = cardInput.getConstraints();
        init(config);
    }

    public void init(Config config) {
        // The ids come from getControlId, so a card input "pay" registers "pay_card_list_add" and
        // "pay_card_list_update". cardInput must be set before this runs.
        final String addControlId = getAddFormControlId();
        config.addDynamicControl(addControlId, new ListInputAddEditForm(this, cardInput, DataSourceEnums.SubmissionType.ADD, addControlId));
        final String updateControlId = getUpdateFormControlId();
        config.addDynamicControl(updateControlId, new ListInputAddEditForm(this, cardInput, DataSourceEnums.SubmissionType.UPDATE, updateControlId));
        frame = new NorranexFrame(0, 0, -1, -1);
        constraints = new ArrayList<Constraint>();
        // Four zero-offset constraints tie left, top, width and height to the parent's, so the
        // list fills its container.
        constraints.add(new Constraint(Constraint.ConstraintType.LEFT, "parent", Constraint.BindedProperty.LEFT, 0, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.TOP, "parent", Constraint.BindedProperty.TOP, 0, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.WIDTH, "parent", Constraint.BindedProperty.WIDTH, 0, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.HEIGHT, "parent", Constraint.BindedProperty.HEIGHT, 0, 1.0));
    }

    /**
     * Rebuilds cellControls on each call: a label for the Number field on the left and an image
     * for the Brand field on the right, both added to the config's control map. Every size is
     * derived from the fixed 40 returned by getCellViewHeight.
     */
    void generateCellControls(Config config) {
        cellControls = new ArrayList<Control>();
        String cellControlsPrefix = getControlId();
        // A five-unit margin, kept as a double and cast to int wherever a constraint offset needs
        // a whole number.
        double padding = 5;
        final int themeTextColor = config.getAppTheme().getForegroundColor();
        final float fontSize = config.getInitTextSize();
        int width = (int) config.getCanvasSettings().getWidth();
        NorranexButton cell = new NorranexButton();
        cell.setControlId(cellControlsPrefix + "_card_number_label");
        // Leaves room for the square image and three margins: a 320-wide canvas gives 320 - 40 -
        // 15 = 265.
        double leftLabelWidth = width - getCellViewHeight() - padding * 3;
        cell.setFrame(new NorranexFrame(3, padding, leftLabelWidth, getCellViewHeight() - 6));
        List<Constraint> constraints = new ArrayList<Constraint>();
        constraints.add(new Constraint(Constraint.ConstraintType.LEFT, "parent", Constraint.BindedProperty.LEFT, (int) padding, 1.0));
        // A top offset of 3 with a height of 40 - 6 = 34 leaves 3 above and 3 below the label
        // inside the 40-high row.
        constraints.add(new Constraint(Constraint.ConstraintType.TOP, "parent", Constraint.BindedProperty.TOP, 3, 1.0));
        // This width constraint has a multiplier of 1.0, like the others here.
        constraints.add(new Constraint(Constraint.ConstraintType.WIDTH, "parent", Constraint.BindedProperty.WIDTH, (int) (-padding * 2), 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.HEIGHT, null, null, getCellViewHeight() - 6, 1.0));
        cell.setConstraints(constraints);
        Label label = new Label(cell);
        label.setTextAlignment("left");
        label.setVerticalAlign("middle");
        label.setFontSize(fontSize);
        label.setColor(themeTextColor);
        label.setTextFieldId(FieldId.fromString("Number"));
        config.addControlToControlMap(label);
        cellControls.add(label);

        cell = new NorranexButton();
        cell.setControlId(cellControlsPrefix + "_card_brand");
        // padding now holds the image's left offset, 5 + 265 = 270 in the same example, which is
        // also the offset given to the right-edge constraint below.
        padding += leftLabelWidth;
        cell.setFrame(new NorranexFrame(0, padding, getCellViewHeight(), getCellViewHeight()));
        constraints = new ArrayList<Constraint>();
        constraints.add(new Constraint(Constraint.ConstraintType.RIGHT, "parent", Constraint.BindedProperty.RIGHT, (int) padding, 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.TOP, "parent", Constraint.BindedProperty.TOP, 0, 1.0));
        // Width and height are both fixed at the row height, so the brand image is a 40 by 40
        // square with no anchor control.
        constraints.add(new Constraint(Constraint.ConstraintType.WIDTH, null, null, getCellViewHeight(), 1.0));
        constraints.add(new Constraint(Constraint.ConstraintType.HEIGHT, null, null, getCellViewHeight(), 1.0));
        cell.setConstraints(constraints);
        Image cardImage = new Image(cell);
        cardImage.setImageFieldId(FieldId.fromString("Brand"));
        config.addControlToControlMap(cardImage);
        cellControls.add(cardImage);

    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        // Returns null, and the matching setter discards its argument. The filter methods and
        // assignSearchFilter below likewise return null or do nothing.
        return null;
    }

    @Override
    public void setAdvancedSearchWhereItems(List<WhereItem> whereItems) {
// do nothing
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String key) {
        return null;
    }

    @Override
    public void clearFilterValues() {
// do nothing
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues, String key) {
// do nothing
    }

    @Override
    public SelectDataQuery getSimpleSearchQuery(String queryText, SelectDataQuery query) {
        // Returns null instead of a query, so no simple search query is ever built here.
        return null;
    }

    @Override
    public void assignSearchFilter(final SelectDataQuery query) {
// do nothing
    }

    @Override
    public List<SortOption> getSortOptions() {
        // Returns the live list held by the server sort conditions, not a copy.
        return serverSortOptions.serverSortOptions;
    }


    @Override
    public void setClientSortOptions(List<SortOption> sortOptions) {

    }

    @Override
    public List<SortOption> getClientSortOptions() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return null;
    }

    @Override
    public boolean hasPdfReportTemplate() {
        return false;
    }

    @Override
    public int getPdfReportTemplateId() {
        return 0;
    }

    @Override
    public String getReportFileName() {
        return null;
    }

    @Override
    public String getTableInputId() {
        return null;
    }

    @Override
    public boolean isSortable() {
        return  false;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return false;
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return false;
    }

    @Override
    public boolean isUserHasAddPermission() {
        // The three permission checks return true for every user, as in the address list.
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
    public String getViewMode() {
        return null;
    }

    @Override
    public String getSharingBinding() {
        return null;
    }

    @Override
    public AdSettings getAdSettings() {
        return null;
    }

    @Override
    public int getControlViewType() {
        return 1;
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return null;
    }

    @Override
    public List<String> getShareOptions() {
        return null;
    }

    @Override
    public boolean isSharingEnabled() {
        return false;
    }

    @Override
    public Formula getViewingFormula() {
        return null;
    }

    @Override
    public Formula getEnablingFormula() {
        return null;
    }

    @Override
    public String getEmailSuccessMessage() {
        return null;
    }

    @Override
    public List<String> getFilterVariables() {
        return null;
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return null;
    }

    @Override
    public String getLinkedControlId() {
        return null;
    }

    @Override
    public int getCheckboxPosition() {
        return 1;
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    @Override
    public boolean isFilterReady(String controlId) {
        return false;
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return false;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return false;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return false;
    }

    @Override
    public String getCustomFontName() {
        return null;
    }

    @Override
    public String getCustomFontStyle() {
        return null;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getLabel() {
        return cardInput.getLabel();
    }

    @Override
    public String getEmailButtonTitle() {
        return null;
    }

    @Override
    public boolean isShowHeaderPanel() {
        return false;
    }

    @Override
    public String getEmailAddress() {
        return null;
    }

    @Override
    public boolean isShowRefreshButton() {
        return false;
    }

    @Override
    public Control getControl(Config config) {
        // Performs no setup here, because init runs only in the two-argument constructor.
        return this;
    }

    @Override
    public List<Control> getControls() {
        return null;
    }

    @Override
    public List<Control> getCellControls() {
        // Null until generateCellControls has run; afterwards, the list it last built.
        return cellControls;
    }

    @Override
    public int getCellViewHeight() {
        // Fixed row height from which generateCellControls derives every size and offset.
        return 40;
    }

    @Override
    public int getCellViewWidth() {
        return 0;
    }

    @Override
    public List<NorranexPage> getPages() {
        // A new empty list on each call, so this getter never returns null, unlike most getters in
        // this class.
        return new ArrayList<NorranexPage>();
    }

    @Override
    public NorranexFrame getFrame() {
        // Set by init, and still null on an instance made with the no-argument constructor.
        return frame;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public String getEmptyDataMessage() {
        // The empty-list message is the card input's placeholder text.
        return cardInput.getPlaceholder();
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public String getAddFormControlId() {
        return getControlId() + "_add";
    }

    @Override
    public String getUpdateFormControlId() {
        return getControlId() + "_update";
    }

    @Override
    public int getDataSourceId() {
        return -6;
    }

    @Override
    public String getTitle() {
        return cardInput.getTitle();
    }

    @Override
    public String getControlId() {
        // Suffixes the card input's id, so "pay" gives "pay_card_list", and the form and row
        // control ids are built from that.
        return cardInput.getControlId() + "_card_list";
    }

    @Override
    public List<Constraint> getConstraints() {
        // After the two-argument constructor, these are the fill-parent constraints built in init.
        return constraints;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    @Override
    public Control.ControlView getControlView() {
        return null;
    }

    @Override
    public String getControlTypeConfig() {
        return null;
    }

    @Override
    public Control getWrappedControl() {
        return null;
    }

    @Override
    public String getLocalizedFieldName(DataField dataField) {
        return null;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    @Override
    public Control getControlByControlId(String controlId) {
        return null;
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
    public String getDetailViewControlId() {
        return null;
    }

    @Override
    public String getDetailViewTitle() {
        return null;
    }

    @Override
    public List<Control> getDetailViewControls() {
        // The detail view id, title and controls are all null.
        return null;
    }
}
