/*
 * Implements a form field that lets the user pick one or several values from a dialog and shows
 * the picked values in a non-editable text field, joined by the control's delimiter. At init a
 * factory picks one of two choice sources: a static one whose options come from the control's
 * configured set, or one that loads rows from a data source asynchronously with RxJava. The view
 * holds the current SListValue, while the choice source holds the checked keys that pre-check
 * dialog rows and writes the confirmed selection back through valueChanged, which also notifies
 * the SViewListener. A data-source control can depend on a parent multichoice control: its loader
 * first queries the parent's data source for the parent's selected values, then filters its own
 * data source through the relationship between the two. init must run before any other method,
 * because it creates the progress bar and the choice source.
 */
package com.solrafen.norranex.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.ChoiceFromDBOptions;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.database.relationship.RelationshipUtils;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.norranex.ui.adapters.FilteredChoiceListAdapter.ChooseItemTransformer;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataPager;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceInteractor;
import com.solrafen.norranex.ui.view.customListDialog.CustomListDialog;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Tapping the field does not open the dialog by itself: onClick only forwards to the
 * SButtonListener, and whoever handles that click is expected to call showChoicesDialog.
 */
public class SMultiChoiceView extends SEditTextView implements View.OnClickListener, ViewLifecycleListener, SCanBeChanged, SCanBeCleared, SClickable, SView<SListValue> {

    /**
     * Current selection, null until setValue runs; several methods treat null as "nothing to show
     * or clear" rather than as an empty selection.
     */
    private SListValue value;
    /**
     * Only stored and returned here; nothing in this class applies it to value.
     */
    private SValue defaultValue;
    private MultipleChoiceList control;
    /**
     * Starts as DUMMY so valueChanged can call it before a listener is set; onDestroyView sets it
     * to null, which is why valueChanged checks for null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SButtonListener sButtonListener;
    /**
     * Created by ChoiceSourceFactory in init and null before that, so every method that delegates
     * to it needs init to have run.
     */
    private AbstractChoicesSource choiceSourceImpl;
    /**
     * Small spinner placed before the text; it is visible only while a data-source load started by
     * refresh is running.
     */
    private ProgressBar progressBar;
    /**
     * Told when the user confirms a choice in a dialog, through
     * AbstractChoicesSource.notifyUserInputListener, which reads this field directly.
     */
    private UserInputListener listener;

    public SMultiChoiceView(Context context, String themeName) {
        super(context, themeName);
    }

    /**
     * Builds the hidden spinner, applies the control's hint, font and required flag, and creates
     * the choice source last, because the source keeps references to both the control and this
     * view.
     */
    public void init(MultipleChoiceList control) {
        progressBar = new ProgressBar(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(lp);
        ((LinearLayout.LayoutParams)progressBar.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        progressBar.setVisibility(View.GONE);
        // beforeTextGroup is inherited from SEditTextView; the spinner lives there so it can be
        // shown without replacing the text.
        beforeTextGroup.addView(progressBar);

        this.control = control;
        // A blank placeholder leaves whatever hint the superclass set.
        if(StringUtils.isNotBlank(control.getPlaceHolder())){
            setHint(control.getPlaceHolder());
        }
        setTypeface(StylingUtils.getTypeFaceOneOf(this.control.getCustomFontName()), StylingUtils.getStyleByName(this.control.getCustomFontStyle()));
        setOnClickListener(this);
        setRequired(control.isRequired());
        choiceSourceImpl = ChoiceSourceFactory.getChoiceSourceImpl(control, this);
    }

    /**
     * The control id is set before init so that anything init triggers, such as the choice source,
     * sees the right id; focus is turned off so the field cannot be typed into and taps reach
     * onClick.
     */
    public static SView createView(Context context, MultipleChoiceList input) {
        SMultiChoiceView view = new SMultiChoiceView(context, input.getInputThemeName());
        view.setControlId(input.getControlId());
        view.setFocusable(false);
        view.init(input);
        view.setOnClickListener(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Both the platform enabled flag and the view-level flag from SEditTextView must be on;
        // otherwise the click is ignored.
        if (isEnabled() && isViewEnabled()) {
            // No listener is present before setSButtonClickListener is called or after
            // onDestroyView clears it.
            if (sButtonListener != null) {
                sButtonListener.onSButtonClick(this);
            }
        }
    }

    /**
     * For a static source this shows the dialog at once, but only when a value is set; for a data
     * source it starts a load and the dialog appears when the load finishes.
     */
    public void showChoicesDialog() {
        getImplementation().showDialog();
    }

    private AbstractChoicesSource getImplementation() {
        return choiceSourceImpl;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonListener = sButtonClickListener;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SListValue value) {
        // Keeps a clone made for this control id instead of the argument, and a null argument
        // throws here; the text is the data joined with the control's delimiter, so {"A","B"} with
        // delimiter ", " shows "A, B".
        this.value = value.clone(getControlId());
        setText(StringUtils.join(this.value.getData(), control.getDelimiter()));
        // Runs after the value is stored because refreshInstructions reads getValue to decide
        // whether the required error is shown.
        refreshInstructions();
    }

    /**
     * Unlike setValue, which only updates the field, this also tells the SViewListener, but only
     * if that listener says it wants to receive changes.
     */
    public void valueChanged(SListValue newValue) {
        setValue(newValue);

        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    /**
     * The error is shown only when the control is required and the value is null or empty; every
     * other case hides it, and nothing happens when there is no instructions presenter.
     */
    private void refreshInstructions() {
        InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
        if (instructionsPresenter != null) {
            if (control.isRequired() && (getValue() == null || getValue().isEmpty())) {
                instructionsPresenter.showError();
            } else {
                instructionsPresenter.hideError();
            }
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Without a current value only the checked keys are reset. Checked keys are reset
     * too, so reopening the dialog shows nothing selected.
     */
    @Override
    public void clear() {
        // With no value there is nothing to empty and the SViewListener is not notified; only the
        // checked keys are dropped.
        if (getValue() == null) {
            getImplementation().clearCheckedHashes();
            return;
        }
        // The emptied copy goes through valueChanged so that the text, the required error and the
        // listener all reflect the cleared state in one step.
        SListValue v = getValue().clone(getControlId());
        v.setEmpty(true);
        v.getData().clear();
        getImplementation().clearCheckedHashes();
        valueChanged(v);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);

    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * Does nothing while the field is not visible. The hint is blanked while the spinner shows so
     * the two do not overlap, and the placeholder is put back when the spinner is hidden.
     */
    private void showInternalProgress(boolean isShow) {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        if (isShow) {
            progressBar.setVisibility(View.VISIBLE);
            setHint("");
        }
        else {
            progressBar.setVisibility(View.GONE);
            setHint(control.getPlaceHolder());
        }
    }



    /**
     * Only a non-empty selection triggers a refresh; for a static source refresh does nothing, so
     * this matters only for data sources.
     */
    public void updateSelection() {
        if(value != null && !value.getData().isEmpty()){
            getImplementation().refresh();
        }
    }

    /**
     * When the control's server filter cannot be evaluated yet, any existing selection is cleared
     * because it may not fit the pending filter, and no load starts; once the filter is ready the
     * source reloads.
     */
    public void filterChanged() {
        if (!control.getServerFilter().isFilterReady(null)) {
            Timber.d("search filter is not ready");
            if (value != null && !value.getData().isEmpty()) {
                clear();
            }
            return;
        }
        getImplementation().refresh();
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the three listener references and lets the choice source release its own resources;
     * valueChanged and onClick check these fields for null, so later calls are silently ignored.
     */
    @Override
    public void onDestroyView() {
        sViewListener = null;
        listener = null;
        sButtonListener = null;
        if(choiceSourceImpl != null) {
            choiceSourceImpl.onDestroy();
        }
    }

    /**
     * Maps the control's choice-list source to an implementation: DATA_SOURCE gets a loader-backed
     * source with a fresh DataSourceChoicesLoader, and every other value gets the static option
     * list.
     */
    private static class ChoiceSourceFactory {
        static AbstractChoicesSource getChoiceSourceImpl(MultipleChoiceList control, SMultiChoiceView SMultiChoiceView) {
            if (control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
                DataSourceChoicesLoader loader = DataSourceChoicesLoader.get(control);
                return new SMultiChoiceView.DatasourceChoicesImpl(control, SMultiChoiceView, loader);
            }
            else {
                return new SMultiChoiceView.StaticChoicesImpl(control, SMultiChoiceView);
            }
        }
    }

    /**
     * Shared base for both choice sources, with T as the item type shown in the dialog. It keeps
     * the checked keys and the standard dialog, and wraps calls to the parent view so they become
     * no-ops once parentView has been cleared.
     */
    abstract static class AbstractChoicesSource<T> {
        private MultipleChoiceList control;
        private SMultiChoiceView parentView;

        /**
         * Keys produced by the item transformer's getKey for the last confirmed or matched
         * selection; the LinkedHashSet keeps first-insertion order and drops duplicate keys.
         */
        private Set<String> checkedHashes = new LinkedHashSet<>();

        AbstractChoicesSource(MultipleChoiceList control, SMultiChoiceView SMultiChoiceView) {
            this.control = control;
            this.parentView = SMultiChoiceView;
        }

        public abstract void showDialog();

        public abstract void refresh();

        /**
         * After this, getContext returns null and every parent helper below does nothing, so a
         * late callback cannot touch a destroyed view.
         */
        public void onDestroy() {
            parentView = null;
            control = null;
        }

        protected MultipleChoiceList getControl() {
            return control;
        }

        protected Context getContext() {
            if (parentView == null) {
                return null;
            }
            return parentView.getContext();
        }

        /**
         * Reads the parent's private listener field directly, which the nesting allows; the
         * listener is null after onDestroyView.
         */
        void notifyUserInputListener() {
            if (parentView != null && parentView.listener != null) {
                parentView.listener.onUserInput();
            }
        }

        SListValue getParentValue() {
            if (parentView != null) {
                return parentView.getValue();
            }
            return null;
        }
        void setParentValue(SListValue value) {
            if (parentView != null) {
                parentView.valueChanged(value);
            }
        }
        void clearParent() {
            if (parentView != null) {
                parentView.clear();
            }
        }

        void showInternalProgress(boolean isShow) {
            if (parentView != null) {
                parentView.showInternalProgress(isShow);
            }
        }

        /**
         * Builds a plain list dialog over the given items. OK tells the user-input listener,
         * closes the dialog and passes the adapter's checked items to onItemsSelected, logging any
         * exception. Cancel only closes. Single or multiple selection is read from the source's
         * own control.
         */
        CustomListDialog createStandardDialog(final Collection<T> items, final MultipleChoiceList control) {
            CustomListDialog dialog = new CustomListDialog(getContext());
            boolean isMultiChoice = this.control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
            final FilteredChoiceListAdapter<T> customAdapter = new FilteredChoiceListAdapter<>(getContext(), isMultiChoice, items, null, getItemTransformer());
            dialog.setTitle(Utils.getLocalString("choicesButtonTitle"));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton"), (dialogInterface, whichButton) -> {
                try {
                    notifyUserInputListener();

                    dialogInterface.dismiss();

                    onItemsSelected(customAdapter.getCheckedItems());
                } catch (Exception e) {
                    Timber.e(e, "Error on choice dialog");
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton"), (dialogInterface, whichButton) -> {
            });

            // Rows whose key is in the stored checked keys start checked, which is how reopening
            // the dialog shows the earlier selection.
            customAdapter.setCheckedKeys(getCheckedHashes());
            dialog.getListView().setAdapter(customAdapter);
            dialog.getListView().setEmptyView(makeEmptyView(this.getContext()));
            dialog.getListView().setChoiceMode(isMultiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            // Clearing passes null keys to the adapter, which unchecks every row in the open
            // dialog only; the stored selection changes only if OK is pressed afterwards.
            dialog.getClearButton().setOnClickListener((view -> {
                ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null);
            }));
            dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));

            // The empty view is attached to the list's parent once the dialog is showing, when the
            // list has a parent; an empty view that is not in the layout is never drawn.
            dialog.setOnShowListener(dialogInterface -> addEmptyView((CustomListDialog) dialogInterface));
            return dialog;
        }

        /**
         * Base step shared by both sources: replaces the stored keys with those of the confirmed
         * items. Subclasses call this first and then write the items into the parent value.
         */
        protected void onItemsSelected(Set<T> items) {
            setCheckedHashes(getKeysForItems(items));
        }

        /**
         * Keeps the order of the given items; two items with the same key give a single entry.
         */
        private Set<String> getKeysForItems(Set<T> items) {
            Set<String> result = new LinkedHashSet<>();
            for (T item : items) {
                result.add(getItemTransformer().getKey(item));
            }
            return result;
        }

        /**
         * Inflates the "No data" view shown when the list has no rows; the text is set in code,
         * not taken from the layout.
         */
        View makeEmptyView(Context context) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = mInflater.inflate(R.layout.multichoice_empty_view, null);
            TextView textView = emptyView.findViewById(R.id.multichoice_empty_text_view);
            textView.setText("No data");
            return emptyView;
        }


        void addEmptyView(CustomListDialog dialog) {
            View emptyView = makeEmptyView(dialog.getContext());
            ((ViewGroup) dialog.getListView().getParent()).addView(emptyView);
            dialog.getListView().setEmptyView(emptyView);
        }

        /**
         * Replaces the stored keys instead of adding to them. Passing in the set returned by
         * getCheckedHashes would empty it, because the clear runs first.
         */
        void setCheckedHashes(Set<String> checkedItemIds) {
            clearCheckedHashes();
            checkedHashes.addAll(checkedItemIds);
        }
        void clearCheckedHashes() {
            checkedHashes.clear();
        }
        /**
         * Returns the live set, not a copy, so callers see any later change to the stored keys.
         */
        Set<String> getCheckedHashes() {
            return checkedHashes;
        }

        protected abstract FilteredChoiceListAdapter.ChooseItemTransformer<T> getItemTransformer();
    }

    /**
     * Choice source for a fixed option list, where each item is a plain string used as both its
     * key and its label.
     */
    static class StaticChoicesImpl extends AbstractChoicesSource<String> {

        private StringItemTransformer stringItemTransformer;

        StaticChoicesImpl(MultipleChoiceList control, SMultiChoiceView SMultiChoiceView) {
            super(control, SMultiChoiceView);
        }

        @Override
        public void showDialog() {
            // Without a parent value there is nothing to merge or write back, so the dialog is not
            // shown.
            SListValue value = getParentValue();
            if (value == null) {
                return;
            }

            final MultipleChoiceList control = getControl();
            Set<String> options = control.getOptions();

            // Current values are added to the set from getOptions and checked, so a value that is
            // not among the configured options still appears as a checked row.
            Set<String> existingItems = value.getData();
            if(!existingItems.isEmpty()){
                options.addAll(existingItems);
                checkItems(existingItems);
            }
            CustomListDialog customListDialog = createStandardDialog(options, control);
            // When the control allows it, a neutral button lets the user type an option that is
            // not yet in the list.
            if (control.isAllowAddOptions() && control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
                customListDialog.setButton(AlertDialog.BUTTON_NEUTRAL, Utils.getLocalString("multichoiceEnterNewOption"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CustomListDialog listDialog = (CustomListDialog) dialog;
                        FilteredChoiceListAdapter adapter = ((FilteredChoiceListAdapter) listDialog.getListView().getAdapter());
                        // The rows checked so far are captured before the entry dialog opens, so
                        // the new option can be combined with them.
                        final Set<String> checkedItems = adapter.getCheckedItems();

                        showNewOptionDialog(option -> {
                            saveNewOption(option);
                            // Single selection replaces the choice with the new option and commits
                            // it at once. Multiple selection writes the checked rows plus the new
                            // option into the value and reopens the dialog; showDialog then merges
                            // that data into the options and checks every entry.
                            if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                                checkedItems.clear();
                                checkedItems.add(option);
                                notifyUserInputListener();
                                onItemsSelected(checkedItems);
                            } else if(control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE){
                                checkedItems.add(option);
                                value.setData(checkedItems);
                                value.setEmpty(false);
                                showDialog();
                            }
                        });

                    }
                });
            }
            customListDialog.show();
        }

        /**
         * The option goes into the control's option set, so later dialogs list it too.
         */
        private void saveNewOption(String option) {
            getControl().getOptions().add(option);
        }

        /**
         * Asks for one line of text and passes it to the listener on OK; OK stays disabled while
         * the text is blank, including whitespace only.
         */
        private void showNewOptionDialog(final AddNewOptionListener listener) {
            final EditText input = new EditText(getContext());
            input.setSingleLine(true);
            final AlertDialog addNewOptionDialog = new AlertDialog .Builder(getContext())
                    .setTitle(Utils.getLocalString("multichoiceEnterNewOption", "Enter new option"))
                    .setView(input)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), (dialog, whichButton) -> {
                        String option = input.getText().toString();
                        listener.onOptionAdded(option);
                    })
                    .create();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (StringUtils.isNotBlank(input.getText())) {
                        addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                    else {
                        addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            });
            addNewOptionDialog.show();
            // An AlertDialog's buttons exist only after show, so the initial disable has to come
            // after show rather than before it.
            addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * Because keys are the strings themselves, the values are stored as checked keys directly.
         */
        public void checkItems(Set<String> values) {
            StaticChoicesImpl.this.setCheckedHashes(values);
        }

        @Override
        protected FilteredChoiceListAdapter.ChooseItemTransformer<String> getItemTransformer() {
            // A single transformer instance is created on first use and reused for every dialog.
            if(stringItemTransformer == null){
                stringItemTransformer = new StringItemTransformer();
            }
            return stringItemTransformer;
        }


        @Override
        protected void onItemsSelected(Set<String> items) {
            super.onItemsSelected(items);
            SListValue value = getParentValue();
            if (value != null) {
                value.setEmpty(items.isEmpty());
                value.setData(items);
                setParentValue(value);
            }
        }


        /**
         * Identity mapping: each string is its own key and label, and the set forms return the
         * given set itself.
         */
        private static class StringItemTransformer implements FilteredChoiceListAdapter.ChooseItemTransformer<String> {

            @Override
            public String getKey(String item) {
                return item;
            }

            @Override
            public Set<String> getKeys(Set<String> items) {
                return items;
            }

            @Override
            public String getLabel(String item) {
                return item;
            }

            @Override
            public Set<String> getLabels(Set<String> items) {
                return items;
            }
        }

        /**
         * Static options have nothing to reload.
         */
        @Override
        public void refresh() {
            //do nothing;
        }

        interface AddNewOptionListener {
            void onOptionAdded(String option);
        }
    }

    /**
     * Choice source whose rows come from a data-source query. Loads started from showDialog show a
     * blocking progress dialog and then the choice dialog; loads started from refresh only show
     * the inline spinner and match the existing value against the loaded rows.
     */
    static class DatasourceChoicesImpl extends AbstractChoicesSource<DatasourceItem> {

        /**
         * Holds the running load; it is cleared before each new load, on destroy and when the
         * progress dialog is cancelled, so only the newest result reaches onDataLoaded.
         */
        private final CompositeDisposable compositeDisposable = new CompositeDisposable();
        private DataSourceChoicesLoader loader;
        /**
         * Set just before each load and read by the loading callbacks to pick the silent refresh
         * path or the user path.
         */
        private boolean isAutoLoading;
        /**
         * Created on the first user-started load and reused after that; it is dismissed rather
         * than recreated.
         */
        private ProgressDialog progressDialog;
        private DsChooseItemTransformer dsItemTransformer;


        public DatasourceChoicesImpl(MultipleChoiceList control, SMultiChoiceView SMultiChoiceView, DataSourceChoicesLoader loader) {
            super(control, SMultiChoiceView);
            this.loader = loader;
        }

        @Override
        public void showDialog() {
            isAutoLoading = false;
            loadDataFromDataSource();
        }

        @Override
        public void refresh() {
            // Load when the parent control has a non-empty selection, or when server search
            // variables exist and the filter is ready, or when there is no parent and the value
            // already holds data to match. For example, with no parent, no variables and data
            // {"X"}, only autoFilling is true, so a load runs.
            boolean hasSearchVariables = !getControl().getDbOptions().getServerSearchOptions().getVariables().isEmpty();
            boolean isFilterReady = getControl().getServerFilter().isFilterReady(null);
            boolean hasParentDbOption = StringUtils.isNotBlank(getControl().getDbOptions().getParentMultipleInputId());
            boolean autoFilling = isAutoFilling();
            // If the parent value cannot be found it stays false, so a control with a parent still
            // attempts the load.
            boolean isParentValueEmpty = false;
            boolean clearValue = false;
            if(hasParentDbOption) {
                SValue parentValue = DataSourceChoicesLoader.getParentMultichoiceValue(getControl());
                if(parentValue != null) {
                    isParentValueEmpty = parentValue.isEmpty();
                }
                clearValue = isParentValueEmpty;
            }
            boolean shouldAutoloadData = (hasParentDbOption && !isParentValueEmpty)
                    || (hasSearchVariables && isFilterReady)
                    || (autoFilling && !hasParentDbOption);
            if (shouldAutoloadData) {
                isAutoLoading = true;
                loadDataFromDataSource();
            }
            else if (clearValue) {
                clearParent();
            }
        }

        /**
         * True when either the initial data or the current data has entries; no value at all
         * counts as false.
         */
        private boolean isAutoFilling() {
            SListValue parentValue = getParentValue();
            if(parentValue == null) {
                return false;
            }
            return parentValue.getInitialData() != null && !parentValue.getInitialData().isEmpty()
            || !parentValue.getData().isEmpty();
        }

        /**
         * Selects loaded items whose label is among the given strings, taking only the first item
         * for each label. For example, values {"A"} over items labelled A, A, B selects just the
         * first A. Nothing happens while the pager is loading or when the strings are null.
         */
        private void checkByLabels(final Set<String> values, Set<DatasourceItem> loadedItems) {
            if(loader.isLoading()) {
                return;
            }
            if(values == null){
                return;
            }
            ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();

            Set<DatasourceItem> checkedDatasourceItems = new LinkedHashSet<>();
            HashSet<String> hashSet = new HashSet<>();
            for (DatasourceItem item:loadedItems){
                String itemLabel = transformer.getLabel(item);
                if(values.contains(itemLabel) && hashSet.add(itemLabel)){
                    checkedDatasourceItems.add(item);
                }
            }

            checkItems(checkedDatasourceItems);
        }

        /**
         * Writes the items into the parent value and their keys into the stored keys without
         * notifying anyone; like checkByLabels, it is skipped while the pager is still loading.
         */
        public void checkItems(Set<DatasourceItem> items) {
            if(loader.isLoading()) {
                return;
            }
            SListValue value = getParentValue();
            if(value != null) {
                value.setDataSourceItems(items);
            }
            Set<String> keys = getItemTransformer().getKeys(items);
            setCheckedHashes(keys);
        }

        /**
         * Clearing the composite disposes the running load so its callbacks never fire, and any
         * progress dialog is closed and dropped.
         */
        @Override
        public void onDestroy() {
            compositeDisposable.clear();
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected ChooseItemTransformer<DatasourceItem> getItemTransformer() {
            // The field id is read once, on first use, and fixed for this source's lifetime.
            if(dsItemTransformer == null){
                String fieldId = getControl().getDbOptions().getFieldId();
                dsItemTransformer = new DsChooseItemTransformer(fieldId);
            }
            return dsItemTransformer;
        }

        private void showChoiceDialog(final Set<DatasourceItem> datasourceItems, final MultipleChoiceList input) {
            // STANDARD mode gets the plain list; any other view mode gets the extended dialog with
            // a search box and a row of selected items.
            boolean isListView = getControl().getViewMode() == MultipleChoiceList.ViewMode.STANDARD;
            (isListView
                    ? createStandardDialog(datasourceItems, input)
                    : createExtendedDialog(datasourceItems, input)).show();
        }


        /**
         * Builds a dialog whose custom title holds a search field and a container of removable
         * items mirroring the checked rows. OK and Cancel behave as in the standard dialog, and
         * the adapter's listener keeps the container in step with the checks.
         */
        private CustomListDialog createExtendedDialog(final Collection<DatasourceItem> datasourceItems, final MultipleChoiceList control) {

            boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
            final ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
            final FilteredChoiceListAdapter<DatasourceItem> listAdapter = new FilteredChoiceListAdapter<>(
                    getContext(), isMultiChoice, datasourceItems, null, transformer);

            LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customTitle = inflate.inflate(R.layout.extended_multichoice_header, null);

            final FlowLayout choicesContainer = customTitle.findViewById(R.id.choicesContainer);
            final TextView searchInput = customTitle.findViewById(R.id.searchInput);

            final CustomListDialog dialog = new CustomListDialog(getContext());
            dialog.setCustomTitle(customTitle);
            // A single choice has no use for the container of selected items, so it is hidden.
            if(control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE){
                choicesContainer.setVisibility(View.GONE);
            }
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        notifyUserInputListener();

                        dialog.dismiss();
                        onItemsSelected(listAdapter.getCheckedItems());
                    } catch (Exception e) {
                        Timber.e(e, "Error on choice dialog");
                    }
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            listAdapter.setChoicesListener(new FilteredChoiceListAdapter.ChoicesListener<DatasourceItem>() {
                @Override
                public void itemCheckedChanged(final FilteredChoiceListAdapter<DatasourceItem> adapter, final int finalPosition, boolean isChecked) {
                    // Nothing is added to the container for single selection.
                    if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                        return;
                    }

                    // The unfiltered position's id tags the added item, so it can be found and
                    // removed again when that row is unchecked while a filter is active.
                    final long notFilteredItemId = adapter.getNotFilteredItemId(finalPosition);

                    if (isChecked) {
                        LinearLayout item = (LinearLayout) inflate.inflate(R.layout.choice_selection_item, null);

                        TextView choiceTitle = item.findViewById(R.id.choiceTitle);

                        DatasourceItem datasourceItem = adapter.getNotFilteredItem(finalPosition);
                        String label = transformer.getLabel(datasourceItem);
                        // A row without a label still gets a readable item.
                        choiceTitle.setText(label == null ? "Unknown" : label);

                        ImageView removeButton = item.findViewById(R.id.removeChoiceButton);
                        removeButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Unchecks the row at its unfiltered position, so removing an item
                                // works even when the row is filtered out of view.
                                adapter.setNonFilteredItemCheck(finalPosition, false);
                            }
                        });
                        item.setTag(notFilteredItemId);
                        choicesContainer.addView(item);
                    } else {
                        View choiceItem = choicesContainer.findViewWithTag(notFilteredItemId);
                        if (choiceItem != null) {
                            choicesContainer.removeView(choiceItem);
                        }
                    }
                }

                @Override
                public void choicesListChanged(FilteredChoiceListAdapter<DatasourceItem> adapter) {
                    // Rebuilt from scratch: every checked row in the unfiltered list is added
                    // again through itemCheckedChanged, so the order follows the list, not the
                    // order of checking.
                    choicesContainer.removeAllViews();

                    for (int i = 0; i < adapter.getNotFilteredCount(); i++) {
                        DatasourceItem item = adapter.getNotFilteredItem(i);
                        boolean isChecked = listAdapter.isChecked(item);
                        if (isChecked) {
                            itemCheckedChanged(adapter, i, isChecked);
                        }
                    }
                }
            });
            // Pre-checks rows from the stored keys before the adapter is attached, as the standard
            // dialog does.
            listAdapter.setCheckedKeys(getCheckedHashes());
            dialog.getListView().setAdapter(listAdapter);
            dialog.getListView().setEmptyView(makeEmptyView(this.getContext()));
            dialog.getListView().setChoiceMode(isMultiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                }
            });
            dialog.getClearButton().setOnClickListener((view -> {
                ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null);
            }));
            dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final CustomListDialog listDialog = (CustomListDialog) dialogInterface;
                    addEmptyView((CustomListDialog) dialogInterface);
                    // Clearing both flags lets the search field in the custom title bring up the
                    // soft keyboard, and adjust-resize shrinks the dialog instead of letting the
                    // keyboard cover it.
                    listDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    listDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    listDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    // The search button is looked up only once the dialog is showing, because the
                    // custom title is attached to the dialog window by then.
                    final Button searchButton = listDialog.findViewById(R.id.searchButton);
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String text = searchInput.getText().toString();
                            searchInput.setSelected(false);
                            Utils.hideKeyboard(getContext(), searchInput);
                            // An empty query removes the filter; anything else filters the adapter
                            // by that text.
                            if (StringUtils.isEmpty(text)) {
                                ((FilteredChoiceListAdapter) listDialog.getListView().getAdapter()).clearFilter();
                            }
                            else {
                                ((FilteredChoiceListAdapter) listDialog.getListView().getAdapter()).filter(text);
                            }
                        }
                    });
                    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            // The keyboard's search action takes the same path as the search
                            // button; other actions are left to the default handling.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                searchButton.performClick();
                                return true;
                            }
                            return false;
                        }
                    });

                    searchInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            // Emptying the field resets the filter at once through the search
                            // button and drops focus from the search field.
                            if (charSequence.length() == 0) {
                                searchButton.performClick();
                                searchInput.clearFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            });
            return dialog;
        }

        /**
         * Does nothing after destroy, when there is no context, or when the loader returns null
         * because its filter is not ready; in those cases no progress is shown. The query runs on
         * the io scheduler and the result comes back on the main thread.
         */
        private void loadDataFromDataSource() {
            Context context = getContext();
            if (context == null) {
                return;
            }

            Single<List<DatasourceItem>> loaderSingle = loader.load();
            if(loaderSingle == null) {
                return;
            }
            // Any earlier load is disposed first, so an older and slower result cannot overwrite
            // this one.
            compositeDisposable.clear();
            onDataLoadingStarted();
            Disposable disposable = loaderSingle
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDataLoaded, this::onDataLoadingError);
            compositeDisposable.add(disposable);
        }

        /**
         * Hides both kinds of progress; the dialog is only dismissed, so it can be shown again
         * later.
         */
        private void cancelDataLoading() {
            showInternalProgress(false);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onItemsSelected(Set<DatasourceItem> items) {
            super.onItemsSelected(items);
            SListValue value = getParentValue();
            if (value == null) {
                return;
            }
            value.setDataSourceItems(items);
            getItemTransformer().getLabels(items);
            Set<String> selectedItemsFromDSItems = getSelectedItemsFromDSItems(value.getDataSourceItems());
            value.setData(selectedItemsFromDSItems);

            value.setEmpty(items.isEmpty());
            setParentValue(value);
        }

        /**
         * Reads each item's raw value for the bound field as a String; items sharing a value
         * collapse into one entry.
         */
        private Set<String> getSelectedItemsFromDSItems(Set<DatasourceItem> items) {
            String fieldId = getControl().getDbOptions().getFieldId();
            Set<String> selectedItems = new LinkedHashSet<>();
            for (DatasourceItem item: items) {
                String value = (String) item.getRawValues().get(fieldId);
                selectedItems.add(value);
            }
            return selectedItems;
        }

        /**
         * A refresh load shows only the inline spinner and closes any leftover dialog. A user load
         * hides the spinner and shows the dialog, creating it the first time.
         */
        private void onDataLoadingStarted() {
            if(isAutoLoading) {
                showInternalProgress(true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            else {
                showInternalProgress(false);
                if(progressDialog == null) {
                    try {
                        // Indeterminate and cancellable; cancelling clears the composite, which
                        // stops the running load so the choice dialog never appears.
                        progressDialog = ProgressDialog.show(getContext(), "",
                                Utils.getLocalString("loadingLabel"),
                                true,
                                true,
                                dialogInterface -> compositeDisposable.clear());
                    }
                    catch (Exception e) {
                        // If creating the dialog fails, the error is logged and progressDialog
                        // stays null.
                        Timber.e(e.toString());
                    }
                }
                else {
                    progressDialog.show();
                }
            }
        }

        /**
         * Handles a finished load. A missing bound field still shows an empty choice dialog on the
         * user path, and on the refresh path only hides the spinner. Otherwise the refresh path
         * matches the existing value against the rows silently, and the user path pre-checks by
         * label and opens the dialog.
         */
        private void onDataLoaded(List<DatasourceItem> items) {
            SListValue value = getParentValue();
            if (value == null) {
                return;
            }
            Set<DatasourceItem> data = new LinkedHashSet<>(items);
            String fieldId = getControl().getDbOptions().getFieldId();
            // An empty field id and the "_nodata_" marker are both treated as no bound field.
            if (StringUtils.isEmpty(fieldId) || "_nodata_".equals(fieldId)) {
                Timber.e("Empty bound fieldId. Can't show any data");
                if(!isAutoLoading) {
                    Set<String> existedItems = getDataSet(value);
                    checkByLabels(existedItems, data);
                    showChoiceDialog(new LinkedHashSet<DatasourceItem>(), getControl());
                    try {
                        // progressDialog is null if creating it failed in onDataLoadingStarted;
                        // the catch logs that case instead of letting it escape.
                        progressDialog.dismiss();
                    }
                    catch (Exception e) {
                        Timber.e(e.toString());
                    }
                } else {
                    showInternalProgress(false);
                }
                return;
            }
            if (isAutoLoading) {
                // The value's labels are matched first, so the key check below also sees keys for
                // any data the value already held.
                if(isAutoFilling()) {
                    Set<String> existedItems = getDataSet(value);
                    checkByLabels(existedItems, data);
                }
                        // check existing values by key hash
                        Set<DatasourceItem> checkedDatasourceItems = new LinkedHashSet<>();

                        // The live set of stored keys, which checkByLabels may have just replaced.
                        Set<String> existingHashes = getCheckedHashes();

                        ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
                        HashSet<String> hashSet = new HashSet<>();
                        for (DatasourceItem item:data){
                            String hash = transformer.getKey(item);
                            // Uses the project's own StringUtils.containsTrimSpaces, not the
                            // commons class imported above. For example, stored keys {"A","C"}
                            // over rows labelled A, B, A select only the first A, because hashSet
                            // lets each key through once.
                            if(com.solrafen.norranex.utils.StringUtils.containsTrimSpaces(existingHashes, hash) && hashSet.add(hash)){
                                checkedDatasourceItems.add(item);
                            }
                        }
                        // The value is rebuilt from the matched rows only and then published
                        // through valueChanged; keys with no matching loaded row drop out of the
                        // selection.
                        value.setDataSourceItems(checkedDatasourceItems);
                        value.setData(transformer.getLabels(checkedDatasourceItems));
                        value.setEmpty(checkedDatasourceItems.isEmpty());
                        setParentValue(value);

                        // Stores the keys of the matched rows, so the next dialog pre-checks
                        // exactly what the value now holds.
                        checkItems(checkedDatasourceItems);
                        showInternalProgress(false);
            }
            else {
                // User path: rows are pre-checked from the value's labels, then the dialog opens
                // and the progress dialog closes.
                Set<String> existedData = getDataSet(value);
                checkByLabels(existedData, data);
                showChoiceDialog(data, getControl());
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Timber.e(e.toString());
                }
            }
        }

        /**
         * Prefers the current data and falls back to the initial data only when the current data
         * is empty; the fallback can be null, which checkByLabels accepts.
         */
        private Set<String> getDataSet(SListValue value) {
            return value.getData().isEmpty() ? value.getInitialData() : value.getData();
        }

        /**
         * Progress is hidden on every failure, but only a user-started load shows a toast; an
         * error without a message falls back to a localized no-connection text.
         */
        private void onDataLoadingError(Throwable throwable) {
            cancelDataLoading();
            if (!isAutoLoading) {
                String errorMessage = throwable.getMessage();
                if (StringUtils.isEmpty(errorMessage)) {
                    errorMessage = Utils.getLocalString("noInternetConnection", "No internet connection");
                }
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }


        /**
         * Uses the item's raw value for the bound field as both key and label, so two rows with
         * equal values count as the same choice.
         */
        private static final class DsChooseItemTransformer implements FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> {

            private  String fieldId;

            public DsChooseItemTransformer(String fieldId) {
                this.fieldId = fieldId;
            }

            @Override
            public String getLabel(DatasourceItem item) {
                return (String) item.getRawValues().get(fieldId);
            }

            @Override
            public String getKey(DatasourceItem item) {
                return getLabel(item);
            }

            @Override
            public Set<String> getLabels(Set<DatasourceItem> items) {
                // FluentIterable.toSet builds an ImmutableSet in iteration order with duplicates
                // removed; ImmutableSet accepts no null elements, so an item lacking the field
                // makes this throw.
                return FluentIterable.from(items)
                        .transform(new Function<DatasourceItem, String>() {
                            @Override
                            public String apply(DatasourceItem item) {
                                return DsChooseItemTransformer.this.getLabel(item);
                            }
                        }).toSet();

            }

            @Override
            public Set<String> getKeys(Set<DatasourceItem> items) {
                return FluentIterable.from(items)
                        .transform(new Function<DatasourceItem, String>() {
                            @Override
                            public String apply(DatasourceItem item) {
                                return DsChooseItemTransformer.this.getKey(item);
                            }
                        }).toSet();
            }
        }
    }


    /**
     * Builds and runs the select query for one control: its own server search conditions, plus,
     * when a parent multichoice is configured, a condition derived from the parent's selected
     * values. Rows are fetched through a DataSourceDataPager.
     */
    public static class DataSourceChoicesLoader {

        private final MultipleChoiceList control;
        private final DataSourceDataPager dataPager;

        /**
         * Each call wires a new interactor and pager, so every loader has its own paging state.
         */
        public static DataSourceChoicesLoader get(MultipleChoiceList control) {
            DataSourceInteractor interactor = new DataSourceInteractor();
            DataSourceDataPager dataPager = new DataSourceDataPager(interactor);
            return new DataSourceChoicesLoader(control, dataPager);
        }

        DataSourceChoicesLoader(MultipleChoiceList control, DataSourceDataPager dataPager) {
            this.control = control;
            this.dataPager = dataPager;
        }

        /**
         * Returns null when the control's search filter is not ready, which callers treat as
         * "nothing to load". With a parent control, the parent-derived conditions are built first
         * and then used for the data query; without one, an empty mutable list is passed because
         * getData appends to it.
         */
        public Single<List<DatasourceItem>> load() {
            ChoiceFromDBOptions dbOptions = control.getDbOptions();
            if (!dbOptions.getServerSearchOptions().isFilterReady(null)) {
                Timber.d("search filter is not ready");
                return null;
            }


            String parentMultipleInputId = dbOptions.getParentMultipleInputId();

            Single<List<DatasourceItem>> dataFromDataSourceSingle;
            if (StringUtils.isNotBlank(parentMultipleInputId)) {
                // The parent must be configured as a multichoice control, since it is cast to
                // MultipleChoiceList.
                MultipleChoiceList parentControl = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(parentMultipleInputId);
                dataFromDataSourceSingle = loadParentClauseToWhere(parentControl, control)
                        .flatMap(whereClauses -> getData(whereClauses));
            }
            else {
                dataFromDataSourceSingle = getData(new ArrayList<>());
            }
            return dataFromDataSourceSingle;
        }

        /**
         * Delegates to the pager; checkItems and checkByLabels use it to skip work while a page
         * request is running.
         */
        public boolean isLoading() {
            return dataPager.isLoading();
        }

        /**
         * Two steps: select the parent data-source rows matching the parent's current selection,
         * then turn those rows' ids into a condition on this control's data source through their
         * common relationship.
         */
        private Single<List<WhereItem>> loadParentClauseToWhere(MultipleChoiceList parentControl
                                                             , MultipleChoiceList control) {
            return getParentData(control)
                    .flatMap(data -> {
                        ChoiceFromDBOptions dbOptions = parentControl.getDbOptions();

                        List<WhereItem> items = new ArrayList<>();
                        // The parent query uses the parent's own server conditions with variables
                        // replaced, followed by a bracketed group of equality tests, one per
                        // selected value, joined with "OR" and added with "AND".
                        ServerSearchConditions serverConditions = dbOptions
                                .getServerSearchOptions()
                                .replaceVariables(null);
                        items.addAll(serverConditions.whereItems);

                        DataField field = NorranexApplication.getConfig().getDataSourceById(dbOptions.getDataSourceId())
                                .getFieldById(dbOptions.getFieldId());
                        items.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                        for (String value : data) {
                            items.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, value, "OR"));
                        }
                        items.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

                        SelectDataQuery query = new SelectDataQuery();
                        query.setWhereItems(items);
                        query.setRequestParams(serverConditions.requestParams);
                        query.setDataSourceId(dbOptions.getDataSourceId());
                        query.setSortOptions(dbOptions.getSortOptions());
                        // A page size of Integer.MAX_VALUE asks for every matching parent row in
                        // one request.
                        query.setPageSize(Integer.MAX_VALUE);
                        DataSourceSelectResult result;
                        try {
                            // A blocking call, which is acceptable here because
                            // loadDataFromDataSource subscribes on the io scheduler.
                            result = DataSourceManager.getInstance().selectSync(query);
                            return Single.just(result.getItems());
                        } catch (Exception e) {
                            // Exceptions.propagate wraps a checked exception in an unchecked one,
                            // so the failure reaches onDataLoadingError through the Single's error
                            // path.
                            throw Exceptions.propagate(e);
                        }
                    }).flatMap(parentSelectResult -> {
                        List<WhereItem> parentWhereItem = new ArrayList<>();

                        ChoiceFromDBOptions parentDbOptions = parentControl.getDbOptions();
                        ChoiceFromDBOptions parentControlDbOptions = control.getDbOptions();
                        // The relationship links this control's data source to the parent's;
                        // parent rows supply parentIdField values that are compared with this data
                        // source's childIdField. For example, parent rows with ids 7 and 9 give a
                        // group testing the child field against 7 OR 9.
                        Relationship relationship = RelationshipUtils.getCommonRelationship(parentControlDbOptions.getDataSourceId()
                                , parentDbOptions.getDataSourceId());
                        String parentIdField = relationship.getParentIdField();
                        DataField field = NorranexApplication.getConfig().getDataSourceById(parentControlDbOptions.getDataSourceId())
                                .getFieldById(relationship.getChildIdField());
                        parentWhereItem.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                        for (DatasourceItem item : parentSelectResult) {
                            // Rows marked deleted contribute no id to the condition.
                            if(item.isNorranexIsDeleted()){
                                continue;
                            }
                            String fieldId = ((SValue) item.getValues().get(parentIdField)).getTextValue();
                            parentWhereItem.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, fieldId, "OR"));
                        }
                        parentWhereItem.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
                        return Single.just(parentWhereItem);
                    });
        }

        /**
         * Deferred until subscription, so the parent's value is read from the form at load time,
         * not when the Single is built.
         */
        private static Single<Set<String>> getParentData(MultipleChoiceList control) {
            return Single.create(subscriber -> {
                SValue value = getParentMultichoiceValue(control);
                // The instanceof test also rejects null; throwing inside Single.create is
                // delivered as an error to the subscriber rather than thrown to the caller.
                if (!(value instanceof SListValue)) {
                    throw new IllegalArgumentException("Parent value for multiChoice is null. May be it is invalid controlId for parentMultiChoice");
                }
                Set<String> data = ((SListValue) value).getData();
                if (!subscriber.isDisposed()) {
                    subscriber.onSuccess(data);
                }
            });
        }

        /**
         * Looks up the parent control's value in the form manager's current form value, using the
         * parent id from the db options.
         */
        private static SValue getParentMultichoiceValue(MultipleChoiceList control) {
            ChoiceFromDBOptions dbOptions = control.getDbOptions();

            return NorranexApplication.getFormManager().getCurrentValue().getValueByControlId(dbOptions.getParentMultipleInputId());
        }


        /**
         * Appends the control's variable-replaced server conditions to the given list, which must
         * therefore be mutable, points the pager at the new query, and emits the pager's next
         * page.
         */
        private Single<List<DatasourceItem>> getData(final List<WhereItem> items) {
            return Single.create(subscriber -> {
                ServerSearchConditions conditions = control.getDbOptions().getServerSearchOptions().replaceVariables(null);
                items.addAll(conditions.whereItems);

                SelectDataQuery dataQuery = new SelectDataQuery();
                dataQuery.setDataSourceId(control.getDbOptions().getDataSourceId());
                dataQuery.setWhereItems(items);
                dataQuery.setRequestParams(control.getDbOptions().getServerSearchOptions().requestParams);
                dataQuery.setSortOptions(control.getDbOptions().getSortOptions());
                dataQuery.setPageSize(Integer.MAX_VALUE);
                dataQuery.setRequestParams(conditions.requestParams);
                // The query is swapped before nextPage is requested, so the page returned belongs
                // to the new query; with the maximum page size that single page holds all rows.
                dataPager.changeQuery(dataQuery);
                if (!subscriber.isDisposed()) {
                    subscriber.onSuccess(true);
                }
            })
                    .flatMap(aBoolean -> dataPager.nextPage());
        }
    }

}
