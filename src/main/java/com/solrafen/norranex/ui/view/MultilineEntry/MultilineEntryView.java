/*
 * A form control that shows a table input as a vertical list of row views, with an "Add New"
 * button and an optional "Remove All" button. createView sets the control id and the required flag
 * before init runs. init then looks up the MultilineEntryInput config by that id, inflates the
 * layout and wires a VerticalListSubView to a MultilineEntryAdapter built from the config's
 * controls. setValue is the central path: it recalculates formulas over the rows, hands them to
 * the adapter, and refreshes the required border, the empty placeholder and the instructions
 * error. It then notifies the SViewListener. Adding and editing rows push a separate form for
 * result through the form manager instead of changing rows here, while deleting removes the row
 * through the adapter directly.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.MultilineEntryInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.ui.drawable.GradientStateListDrawable;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.TableSelectionClick;
import com.solrafen.norranex.ui.view.CustomViewStates;
import com.solrafen.norranex.ui.view.InstructionsPresenter;
import com.solrafen.norranex.ui.view.MultilineEntry.factories.ItemFactory;
import com.solrafen.norranex.ui.view.MultilineEntry.factories.MultilineItemFactory;
import com.solrafen.norranex.ui.view.MultilineEntry.presenters.ItemPresenter;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SCanBeCleared;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;

import java.util.List;
import java.util.Map;

public class MultilineEntryView extends FrameLayout implements View.OnClickListener, ItemPresenter.OnItemListener
        , SCanBeChanged, SCanBeCleared, SView<STableInputValue> {

    private String controlId;
    private FrameLayout container;
    private FrameLayout subViewContainer;
    /**
     * Row list taken from the current value; the same list is given to both formulasManager and
     * the adapter in setValue.
     */
    private List<STableInputValue.TableRow> tableRows;
    private MultilineEntryAdapter adapter;
    private int foregroundColor;
    /**
     * Starts as the DUMMY listener, so calls to wantReceive and onValueChanged need no null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Stays null until the first setValue call; the required-state and instructions checks treat
     * null the same as empty.
     */
    private STableInputValue value;
    private MultilineEntryInput multilineEntryInput;
    private View emptyView;
    private SubViewImpl subView;
    private MultilineEntryFormulasManager formulasManager;
    private InstructionsPresenter instructionsPresenter;
    /**
     * Copied from the input config before init and read only by needRequiredState to decide on the
     * red required border.
     */
    private boolean required;
    private UserInputListener userInputListener;
    private int backgroundColor;
    /**
     * Derived from foregroundColor through ViewUtils.adjustAlpha with factor .3f; used for the
     * list border, the row dividers and the item factory.
     */
    private int dimForegroundColor;

    /**
     * Private so that instances come only from createView, which guarantees controlId and required
     * are set before init.
     */
    private MultilineEntryView(Context context) {
        super(context);
    }

    public static MultilineEntryView createView(Context context, MultilineEntryInput input) {
        MultilineEntryView multilineEntryView = new MultilineEntryView(context);
        multilineEntryView.setControlId(input.getControlId());
        multilineEntryView.setRequired(input.isRequired());
        // Must run after setControlId, because init looks up the config control by getControlId().
        multilineEntryView.init();
        return multilineEntryView;
    }

    private void init() {
        // The cast assumes the config control with this id is a MultilineEntryInput; the remaining
        // setup reads its controls, placeholder and flags.
        multilineEntryInput = ((MultilineEntryInput)NorranexApplication.getConfig().getControlById(getControlId()));

        foregroundColor = NorranexApplication.getAppTheme().getForegroundColor();
        dimForegroundColor = ViewUtils.adjustAlpha(foregroundColor, -1, .3f);
        backgroundColor = NorranexApplication.getAppTheme().getListBackgroundColor();

        LayoutInflater li = LayoutInflater.from(getContext());
        // With attachToRoot true, inflate returns the root passed in, so container is this view
        // itself; later findViewById calls search the inflated children.
        container = (FrameLayout) li.inflate(R.layout.multiline_entry_view, this, true);

        headerInit();
        // Must come before initSubViewAdapter, which calls setAdapter on the subView created here.
        subViewContainerInit(li);

        initSubViewAdapter();
    }

    private void headerInit() {
        int padding = (int)getResources().getDimension(R.dimen.standard_padding_size);
        SystemButton button = container.findViewById(R.id.btn_add);
        button.setPadding(padding, 0, padding, 0);
        button.setText(Utils.getLocalString("multientryAddNewButton", "Add New"));
        button.setOnClickListener(this);

        // The Remove All button gets text, a click listener and VISIBLE only when the config asks
        // for it; otherwise it keeps its layout defaults.
        if(multilineEntryInput.isShowRemoveAllButton()) {
            button = container.findViewById(R.id.btn_remove_all);
            button.setPadding(padding, 0, padding, 0);
            button.setText(Utils.getLocalString("removeAllButton", "Remove All"));
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }
    }

    private void subViewContainerInit(LayoutInflater li) {
        subViewContainer = container.findViewById(R.id.sub_view_container);
        Drawable background = makeSubViewBackground(dimForegroundColor);
        subViewContainer.setBackgroundDrawable(background);

        subView = getSubView(li);
        // Starts with the list hidden and the placeholder shown; updateEmptyView swaps the two
        // whenever the row count changes between zero and non-zero.
        subView.setVisibility(View.GONE);
        subViewContainer.addView(subView.getView());

        emptyView = getEmptyView(li);
        emptyView.setVisibility(View.VISIBLE);
        subViewContainer.addView(emptyView);
    }

    private Drawable makeSubViewBackground(int strokeColor) {
        int strokeSize = getResources().getDimensionPixelOffset(R.dimen.stroke_size);
        int disableColor = getResources().getColor(R.color.disabled_input_background_color);
        // Both gradient colors are the same, so the fill is a flat list background and only the
        // stroke changes with state (disabled color, red when required).
        int[] colors = new int[]{backgroundColor, backgroundColor};
        return new GradientStateListDrawable(colors, strokeSize, strokeColor)
                .setCornerRadius(strokeSize)
                .setBorderDisableColor(disableColor)
                .setBorderRequiredColor(Color.RED);
    }

    private SubViewImpl getSubView(LayoutInflater li) {
        // Inflated with attachToRoot false so that it can be added to subViewContainer instead of
        // to this view.
        VerticalListSubView subView = (VerticalListSubView)li.inflate(R.layout.sub_view_vertical_list, this, false);

        Drawable dividerDrawable = getResources().getDrawable(R.drawable.divider_horizontal_1);
        if(dividerDrawable != null) {
            // MULTIPLY tints the divider with the dim foreground color so dividers match the
            // border.
            dividerDrawable.setColorFilter(dimForegroundColor, PorterDuff.Mode.MULTIPLY);
            subView.setDividerDrawable(dividerDrawable);
        }

        return subView;
    }

    private View getEmptyView(LayoutInflater li) {
        TextView emptyTextView = (TextView) li.inflate(R.layout.item_empty_view, this, false);
        emptyTextView.setText(multilineEntryInput.getPlaceholderMessage());
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(
                NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");
        emptyTextView.setTypeface(typeFace);
        emptyTextView.setTextColor(foregroundColor);
        return emptyTextView;
    }

    private void initSubViewAdapter() {
        // The formulas manager is built from the same row controls as the item factory, so
        // recalculated columns line up with the rendered fields.
        formulasManager = new MultilineEntryFormulasManager(null
                , multilineEntryInput.getControls());
        ItemFactory factory = getItemsFactory(multilineEntryInput.getControls());

        adapter = new MultilineEntryAdapter(makeActionView(), factory);
        adapter.setOnItemListener(this);
        subView.setAdapter(adapter);
    }

    private ActionView makeActionView() {
        ColorStateList textColors = makeColorStateList();

        ActionView actionView = new ActionView(getContext());
        actionView.setTextCancel(Utils.getLocalString("cancelButton", "Cancel").toUpperCase(), textColors);
        actionView.setTextRemove(Utils.getLocalString("removeItemButton", "Remove item").toUpperCase(), textColors);
        actionView.setActionDividerColor(0xFFB6B6B6);
        actionView.setActionViewBackgroundColor(0xFFF44336);

        actionView.setDismissViewBackgroundColor(backgroundColor);
        return actionView;
    }

    /**
     * ColorStateList takes the first matching state set, so pressed and selected text use the pale
     * red and WILD_CARD must stay last as the white fallback.
     */
    private ColorStateList makeColorStateList() {
        int[] state_pressed = new int[] {android.R.attr.state_pressed};
        int[] state_selected = new int[] {android.R.attr.state_selected};
        int[] state_default = StateSet.WILD_CARD;

        int[] values = new int[] {
                0xFFFFBDBD,
                0xFFFFBDBD,
                0xFFFFFFFF
        };

        int[][] states = new int[][] {
                state_pressed,
                state_selected,
                state_default
        };

        return new ColorStateList(states, values);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public STableInputValue getValue() {
        return value;
    }

    /**
     * Expects a non-null value. Formulas are recalculated before setItems so that the adapter
     * renders computed cells, and the listener is notified only after the view has been refreshed.
     */
    @Override
    public void setValue(STableInputValue value) {
        this.value = value;
        tableRows = value.getTableRow();
        formulasManager.recalculateAll(tableRows);
        adapter.setParentValue(value.getParentValue());
        adapter.setItems(tableRows);

        refreshView();

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    private void refreshView() {
        updateState();

        // An adapter with no rows shows the placeholder text instead of the list.
        updateEmptyView(adapter == null || adapter.isEmpty());

        refreshInstructions();
    }

    private ItemFactory getItemsFactory(List<Control> controls) {
        AppTheme theme = NorranexApplication.getAppTheme();
        int buttonPressedColor = theme.getButtonTheme().getPressColor();
        StateListDrawable buttonDrawable = getStateListDrawable(Color.TRANSPARENT, buttonPressedColor);
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(theme.getGlobalFont(), "Verdana");
        return new MultilineItemFactory(controls, foregroundColor, typeFace, buttonDrawable, dimForegroundColor);
    }

    /**
     * StateListDrawable picks the first state that matches, so pressed, focused and activated all
     * draw pressedColor, and the WILD_CARD entry must be added last as the normal color.
     */
    public static StateListDrawable getStateListDrawable(int normalColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(pressedColor));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
        return drawable;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Clicks from views with any other id are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                int dataSourceId = multilineEntryInput.getDataSourceId();
                createNewItem(controlId, dataSourceId);
                break;
            case R.id.btn_remove_all:
                clear();
                break;
        }
    }

    /**
     * If some table selection control targets this table and forbids creating new rows, Add New
     * runs that selection flow instead of opening an empty row form.
     */
    private void createNewItem(String controlId, Integer dataSourceId) {
        hideKeyboard();

        Control tableSelection = checkTableSelection();
        // The wrapper lookup here cannot return null, because checkTableSelection returns a
        // control only when its wrapper is non-null.
        if (tableSelection != null && !TableSelectionControl.getTableSelectionWrapperControl(tableSelection).isAllowCreateNewRows()) {
            SFormValue formValue = NorranexApplication.getFormManager().getCurrentValue();
            new TableSelectionClick(tableSelection, formValue).execute();
        } else {
            createFormItem(controlId, dataSourceId);
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Scans every configured control and returns the first whose selection wrapper's table input
     * id equals this control's id, or null if none does; if several match, the map's iteration
     * order decides.
     */
    private Control checkTableSelection() {
        Map<String, Control> controlMap = NorranexApplication.getConfig().getControlMap();
        for (Control control : controlMap.values()) {
            TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionWrapperControl(control);
            if (tableSelectionControl != null) {
                if (controlId.equals(tableSelectionControl.getTableInputId())) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * Only pushes the add-row form; no row is added here. The new row's form value inherits the
     * table value's parent value, and "table_id" identifies which table the result belongs to.
     */
    private void createFormItem(String controlId, Integer dataSourceId) {
        DatasourceItem datasourceItem = new DatasourceItem();
        datasourceItem.setDataSourceId(dataSourceId);
        SFormValue formValue = new SFormValue(controlId);
        formValue.setParentValue(getValue().getParentValue());
        formValue.setDatasourceItem(datasourceItem);

        Bundle args = new Bundle();
        args.putString("table_id", getControlId());

        NorranexApplication.getFormManager().pushFormForResult(formValue, NavigationAction.ENTER_TABLE_ADD_FORM, args);
    }

    /**
     * Removes the row through the adapter and refreshes the empty/required state. Unlike clear, it
     * also reports user input, because deletion comes from a user action on a row.
     */
    @Override
    public void onItemDelete(SFormValue formValue, int position) {
        adapter.removeItem(position);
        refreshView();

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public void onItemEdit(SFormValue formValue, int position) {
        // Reads the row straight from the current value by adapter position, so positions must
        // stay in step between the adapter and value's row list.
        SFormValue editRowFormValue = value.getTableRow().get(position).getRow();

        if(editRowFormValue != null) {
            // The form edits a clone, so the stored row stays unchanged unless an edit result
            // comes back. The position is passed in the arguments so that result can address this
            // row.
            SFormValue formValueCopy = editRowFormValue.clone(editRowFormValue.getControlId());
            formValueCopy.setParentValue(editRowFormValue.getParentValue());

            Bundle args = new Bundle();
            args.putString("table_id", getControlId());
            args.putInt("position", position);
            args.putString("parentControlId", getControlId());

            NorranexApplication.getFormManager().pushFormForResult(formValueCopy, NavigationAction.ENTER_TABLE_EDIT_FORM, args);
        }
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    /**
     * Propagates the enabled flag recursively to every descendant and dims the whole control to
     * about 27% opacity when disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
        setAlpha(enabled ? 1.0f : 0.27450982f);
    }

    private void setChildrenEnabled(ViewGroup viewGroup, boolean enabled) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Replaces the value with a new one flagged empty and routes it through setValue. The rows,
     * the placeholder and the required state are refreshed, and the SViewListener is notified, but
     * userInputListener is not.
     */
    @Override
    public void clear() {
        STableInputValue tableInputValue = new STableInputValue(controlId);
        tableInputValue.setEmpty(true);
        setValue(tableInputValue);
    }

    private void updateEmptyView(boolean empty) {
        // With no placeholder view the list always stays visible.
        if(emptyView == null) {
            subView.setVisibility(View.VISIBLE);
            return;
        }

        subView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public void setInstructionsPresenter(InstructionsPresenter instructionsPresenter) {
        this.instructionsPresenter = instructionsPresenter;
        View view = instructionsPresenter.getView();
        LinearLayout container = this.container.findViewById(R.id.container);
        // Inserted at index 1, so the instructions sit right after the first child of the inner
        // layout. The error starts hidden until refreshInstructions evaluates the value.
        container.addView(view, 1);
        instructionsPresenter.hideError();
    }

    private void refreshInstructions() {
        if (instructionsPresenter == null) {
            return;
        }
        // Uses the config's required flag, not the field; a null value counts as empty.
        if (multilineEntryInput.isRequired() && (getValue() == null || getValue().isEmpty())) {
            instructionsPresenter.showError();
        } else {
            instructionsPresenter.hideError();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // extraSpace + 1 reserves the slot that mergeDrawableStates needs for the extra required
        // state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Disabled views never get the required state, so a disabled empty control shows no red
     * border.
     */
    private boolean needRequiredState() {
        boolean empty = getValue() == null || getValue().isEmpty();
        return required && isEnabled() && empty;
    }

    private void setRequired(boolean required) {
        this.required = required;
    }

    protected void updateState() {
        // This view's drawable state and the container's background drawable are refreshed here,
        // so the required border follows the current value.
        refreshDrawableState();
        subViewContainer.refreshDrawableState();
    }
}
