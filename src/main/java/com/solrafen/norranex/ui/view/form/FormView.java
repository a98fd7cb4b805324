/*
 * Hosts one form control as a FrameLayout: it loads the form's values in the background, builds
 * one page per form page, and binds every child view on a created page back to itself. Loading
 * chains form-level auto-fill, a datasource item for auto-fill, default values for the remaining
 * controls, an optional database restore, the formulas manager and an optional wait for location,
 * then builds the pager on the main thread. Formula results come back through the ResultHandler
 * callbacks and are written into formValue and into the matching attached view; user edits arrive
 * through onValueChanged and start dependent recalculation. Work that needs the created pages is
 * queued in afterPageCreatedTasks and drained at the end of onPageCreated. Callers run initView
 * first, may then call setType, setBehaviourConfig or loadState, then setValue to start loading,
 * and finish with onDestroyView.
 */
package com.solrafen.norranex.ui.view.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.norranex.library.pdf.PdfOverlayBinder;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.location.LocationStrategy;
import com.solrafen.norranex.asynctask.FormFillingPercent;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AbstractItemsSetInput;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedList;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.ContainerControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.MultilineEntryInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.norranex.config.controls.PdfControl;
import com.solrafen.norranex.config.controls.PdfForm;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TableSelectionDataMapping;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.ResultHandler;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.interfaces.ActivityLifecycleListener;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.HasInputHistory;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.InvalidateListener;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.payments.util.CreditCardValidator;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.submit.SimpleSubmitterFactory;
import com.solrafen.norranex.submit.Submitter;
import com.solrafen.norranex.submit.SubmitterFactory;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.adapters.BaseFormPageAdapter;
import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.fragments.AppMenuProvider;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.norranex.ui.validation.FormValidator;
import com.solrafen.norranex.ui.validation.ValidationResult;
import com.solrafen.norranex.ui.view.BackButtonListener;
import com.solrafen.norranex.ui.view.DSCalculatedFieldView;
import com.solrafen.norranex.ui.view.DataPreloadManager;
import com.solrafen.norranex.ui.view.FullScreenProgressDialog;
import com.solrafen.norranex.ui.view.IViewPager;
import com.solrafen.norranex.ui.view.MultiTab.MultiTabView;
import com.solrafen.norranex.ui.view.MultiplePageViewPager;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.RadioInputManager;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SCanBeCleared;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SCustomButtonView;
import com.solrafen.norranex.ui.view.SMultiChoiceView;
import com.solrafen.norranex.ui.view.SOfflineButtonProgressView;
import com.solrafen.norranex.ui.view.SSearchable;
import com.solrafen.norranex.ui.view.SSelectContactView;
import com.solrafen.norranex.ui.view.STableInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.SinglePageViewPager;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.norranex.ui.view.pdf.FormMode;
import com.solrafen.norranex.ui.view.pdf.NorranexPdfFormView;
import com.solrafen.norranex.ui.view.pdf.NorranexPdfFormViewKt;
import com.solrafen.norranex.utils.InputHistoryManager;
import com.solrafen.norranex.utils.LazyViewsProcessor;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.utils.filter.QueryUtils;
import com.solrafen.norranex.utils.view.TableUtils;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SCardInputValue;
import com.solrafen.norranex.values.SContainerValue;
import com.solrafen.norranex.values.SDataUploadValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.SOfflineDataPreloadValue;
import com.solrafen.norranex.values.SPdfDocumentValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SRadioInputValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.STableSelectionButtonValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.STableValueBase;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;
import com.viewpagerindicator.UnderlinePageIndicator;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class FormView extends FrameLayout implements ViewPager.OnPageChangeListener, ActivityLifecycleListener, HasSerializableState,
        InvalidateListener, Refreshable, SViewListener, DataSourceInvalidateListener,
        ResultHandler.OnDefaultValueRecalculatedListener,
        ResultHandler.OnEnableRecalculatedListener, ResultHandler.OnShowRecalculatedListener,
        ResultHandler.OnValueRecalculatedListener, ViewLifecycleListener,
        ResultHandler.OnItemListValueRecalculatedListener, BaseFormPageAdapter.Listener, UserInputListener, BackButtonListener,
        DataPreloadManager.OfflineStateChangeListener, SButtonListener, SView<SFormValue>, WaitActivityResult,
        ResultHandler.OnShowListRecalculatedListener, SBaseListView.SearchListener {

    /**
     * Serializable snapshot written by getState and read back by loadState. nestedViewState maps a
     * child's control id to that child's own saved state. Page number and scroll offset are not
     * applied directly; they become initPageNumber and initScrollY, which take effect when the
     * pager and pages are built.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = -1151384338040462737L;
        boolean hasUserInput = false;
        int currentPageNumber;
        public String parentControlId = "";
        int formViewType = 0;
        int scrollY;
        HashMap<String, Serializable> nestedViewState = new HashMap<>();
        private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
    }

    /**
     * Receives the report type picked in chooseReportFormat. When no user choice is needed it
     * receives DEFAULT at once.
     */
    public interface ChooseFormatCallback {
        void onReportFormatSelected(FormSubmitTaskRecord.UserChosenReportType reportType);
    }

    /**
     * Called from onPageSelected with the page title; canSubmit is true only for a UniversalForm
     * whose submit button is not shown on each page.
     */
    public interface OnChangeTitleListener {
        void onChangeTitle(boolean canSubmit, String title);
    }

    /**
     * Called by formSubmit when the purchase config enforces registration, a subscription is
     * purchased and the current user is the empty user; submission stops after the call.
     */
    public interface NeedLoginListener {

        void needLogin();

    }

    /**
     * Deferred form of sendActivityResults, queued while pages are not yet created because the
     * results are delivered to attached child views.
     */
    private final class ActivityResultsTask implements Runnable {
        private final Collection<SBundle> values;

        public ActivityResultsTask(Collection<SBundle> values) {
            this.values = values;
        }

        @Override
        public void run() {
            applyActivityResults(values);
        }
    }

    /**
     * Reads behaviourConfig.formResult when it runs, not when it is queued, so a config replaced
     * in between is the one whose result gets processed.
     */
    private final class FormResultTask implements Runnable {
        @Override
        public void run() {
            onFormResult(behaviourConfig.formResult);
        }
    }

    /**
     * Queued by performBehaviour when the behaviour config asks for a submit right after loading,
     * so validation sees the created views.
     */
    private final class FormSubmitTask implements Runnable {
        @Override
        public void run() {
            formSubmit();

        }
    }

    /**
     * Restores saved child state once pages exist, since only attached views can take their state
     * back. Views whose control id has no entry keep their fresh state.
     */
    private final class LoadStateTask implements Runnable {
        final HashMap<String, Serializable> nestedViewState;

        public LoadStateTask(HashMap<String, Serializable> nestedViewState) {
            this.nestedViewState = nestedViewState;
        }

        @Override
        public void run() {
            for (SView childView : pagerAdapter.getAttachedViews()) {
                if (childView instanceof HasSerializableState && nestedViewState.containsKey(childView.getControlId())) {
                    ((HasSerializableState) childView).loadState(nestedViewState.get(childView.getControlId()));
                }
            }
            // Empties the same map held by the State given to loadState, so the restore happens
            // once and a later run of this task changes nothing.
            nestedViewState.clear();
        }
    }

    /**
     * Scrolls the page that holds a control so the control's view sits at the top of that page's
     * form layout.
     */
    private final class NavigateToViewTask implements Runnable {
        final String controlIdToOpen;
        final int finalPageNum;

        NavigateToViewTask(String controlIdToOpen, int finalPageNum) {
            this.controlIdToOpen = controlIdToOpen;
            this.finalPageNum = finalPageNum;
        }

        @Override
        public void run() {
            for (final SView item : pagerAdapter.getViewsOnPage(finalPageNum)) {
                if (item.getControlId().equals(controlIdToOpen)) {
                    final FormLayout pageView = viewPager.getPageView(finalPageNum);
                    if (pageView != null) {
                        // Reading getTop in a later main-thread message lets layout work queued
                        // before it finish first, so the offset reflects the view's placed
                        // position.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                int top = ((View) item).getTop();
                                pageView.scrollFormToY(top);
                            }
                        });
                    } else {
                        Timber.d("NavigateToViewTask: FormLayout is null. pageNumber = " + finalPageNum);
                    }


                }
            }
        }
    }

    /**
     * Forwards onResume to attached children; queued by onResume while pages are not created yet.
     */
    private final class ResumeTask implements Runnable {
        @Override
        public void run() {
            for (SView item : pagerAdapter.getAttachedViews()) {
                if (item instanceof ActivityLifecycleListener) {
                    ((ActivityLifecycleListener) item).onResume();
                }
            }
        }
    }

    private final class SaveInitialStateTask implements Runnable {
        @Override
        public void run() {
            saveInitialState();
        }
    }

    /**
     * Form definition given to initView. For a container control, database loading and save
     * decisions use its wrapped control instead.
     */
    private Control control;
    private String controlId = "";
    private SFormValue formValue = null;
    /**
     * Numeric form kind, set by setType or restored from State. The code compares it with 1 in
     * formSave and createControlValues and with 2 in prepareFormsToSave.
     */
    private int type;
    private ControlValueFormulasManager formulasManager;
    protected FormPageAdapter pagerAdapter;
    private IViewPager viewPager;
    private boolean showFormFillingPercent = false;
    /**
     * Set by onUserInput and by onFormResult; cleared after a clear, a reset, a successful submit
     * or a closing submit error. It decides whether the form is offered for saving on exit.
     */
    private boolean hasUserInput = false;
    /**
     * Gate returned by wantReceive and checked before the filled percentage is recomputed. Bulk
     * updates turn it off and back on around their work.
     */
    private boolean needRecalculate = false;
    /**
     * Runnables that need created pages. onPageCreated runs them in insertion order and removes
     * each one after it runs.
     */
    private List<Runnable> afterPageCreatedTasks = new ArrayList<>();
    private FormValueDatabaseInteractor databaseInteractor;
    private OnChangeTitleListener changeTitleListener = null;
    /**
     * Datasource item found while loading; reset reuses it when it rebuilds default values.
     */
    private DatasourceItem datasourceItemForAutoFill = null;
    /**
     * Auto-fill values computed while loading; reset re-applies them first, before initial and
     * default values.
     */
    private List<SValue> formLevelAutoFillValues = null;
    private FormBehaviourConfig behaviourConfig = new FormBehaviourConfig();
    private String parentControlId;
    /**
     * Ids of controls filled only through select or calculate buttons. refreshViews skips them
     * unless the behaviour config asks to refresh manual controls.
     */
    private List<String> manualRefreshedControlIds = new ArrayList<>();
    private boolean isDestroyed = false;
    private NeedLoginListener needLoginListener;
    private AppMenuProvider appMenuProvider;
    /**
     * Main-thread handler. setValue and destroy remove all of its pending messages, so posted
     * navigation, scroll or reset work from an earlier load does not run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CompositeDisposable compositeDisposable;
    private ProgressBar progressBar;
    private SViewFactory sViewFactory;
    private RadioInputManager radioInputManager;
    private Submitter submitter = null;
    /**
     * True from onSubmissionStarted until the submitter reports finish or error. While true, back
     * presses are consumed, datasource invalidations do not reset the form and a second formSubmit
     * returns early.
     */
    private boolean formSubmissionInProgress;
    private InvalidateListener invalidateListener;
    private SButtonActionFactory buttonListenerFactory = null;
    private UnderlinePageIndicator pageIndicator = null;
    private TextView fillingPercentView;
    /**
     * Broadcasts value, enable and visibility changes to child views that registered as
     * ContainerDataObserver in onPageCreated.
     */
    private ContainerDataObservable dataObservable;
    private SubmitterFactory submitterFactory;
    /**
     * Formula text reported as cyclic by the formulas manager during loading. When set, pages are
     * built without a full recalculation and a warning dialog is shown.
     */
    private String cyclicFormula = null;
    /**
     * Calculated fields flagged to recalculate on submit; recalculateOnSubmit runs them before
     * save and submit.
     */
    private Set<String> recalculateOnSubmitControlIds;
    /**
     * Page to open and scroll offset to restore, both taken from loadState; zero when nothing was
     * restored.
     */
    private int initPageNumber;
    private int initScrollY;
    /**
     * Clones taken by saveInitialState; reset(true) puts them back so a user reset returns to this
     * snapshot rather than to plain defaults.
     */
    private List<SValue> initialValues;
    /**
     * False from setValue until the end of onPageCreated. While false, visibility and enable
     * changes go to values only and many actions are queued instead of run.
     */
    private boolean pageCreated;
    private Control cyclicControl = null;

    /**
     * Both constructors run init, so the progress bar and helpers exist before initView or
     * setValue.
     */
    public FormView(Context context) {
        super(context);
        init();
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Creates the helpers that outlive each load. The progress bar is the only child that
     * cleanContent keeps, so it stays available for every reload.
     */
    private void init() {
        dataObservable = new ContainerDataObservable();
        compositeDisposable = new CompositeDisposable();
        submitterFactory = new SimpleSubmitterFactory();

        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(progressBar, layoutParams);
    }

    /**
     * Must be called before setValue, because loading reads control and databaseInteractor. The
     * button action factory gets this view as parent so button actions can reach the form.
     */
    public void initView(Control control, FormValueDatabaseInteractor databaseInteractor) {
        this.control = control;
        this.controlId = control.getControlId();
        this.databaseInteractor = databaseInteractor;
        this.buttonListenerFactory = new SButtonActionFactory()
                .setRequestor(NewNorranexRequestor.getSharedInstance())
                .setParentView(this);
    }

    /**
     * Restores saved input for the wrapped control when this control is a container, so saved data
     * is keyed by the inner form. Returns whether anything was loaded.
     */
    public boolean loadFormDataFromDatabase(SFormValue formValue) {
        Control control = this.control.isControlContainer() ? this.control.getWrappedControl() : this.control;
        return databaseInteractor.loadFormInputsFromDatabase(control, formValue);
    }

    /**
     * A null isDefault counts as untouched, so the default is applied; false means the user has
     * typed, and the recalculated default is dropped. Example: isDefault true or null → marked
     * default and forwarded to valueRecalculated; false → ignored.
     */
    @Override
    public void defaultValueRecalculated(String controlId, SValue value) {
        final SValue currentValue = formValue.getValueByControlId(controlId);
        // we should not set the default value if the user has started entering the value
        if (currentValue.isDefault() != null && !currentValue.isDefault()) {
            return;
        }
        currentValue.setDefault(true);
        valueRecalculated(controlId, value);
    }

    /**
     * Observers are told about the new value even when no view for the control is attached, so
     * containers can follow values of controls on pages not yet shown.
     */
    @Override
    public void valueRecalculated(String controlId, SValue value) {
        Timber.d("value recalculated " + controlId + "   " + value);
        if (value == null) {
            return;
        }
        dataObservable.notifyValueChanged(value);
        SView attachedViewById = getAttachedViewById(controlId);
        if (attachedViewById == null) {
            return;
        }
        // Refreshable views reload from their own sources instead of taking the value; a nested
        // FormView is reset through forceRefreshView. Calculated-datasource and multi-choice views
        // are excluded and handled below.
        if (attachedViewById instanceof Refreshable
                && !(attachedViewById instanceof DSCalculatedFieldView)
                && !(attachedViewById instanceof SMultiChoiceView)) {
            forceRefreshView(attachedViewById);
        } else {
            // For a multi-choice view, a value not flagged as default (isDefault null or false)
            // only re-runs its filter; a default value, and every other non-refreshable view,
            // receives the value directly.
            final boolean notDefaultEdit = (attachedViewById instanceof SMultiChoiceView)
                    && (value == null
                    || value.isDefault() == null
                    || !value.isDefault());
            if (notDefaultEdit) {
                ((SMultiChoiceView) attachedViewById).filterChanged();
            } else {
                attachedViewById.setValue(value);
            }
        }
    }

    /**
     * Returns the first attached view with a matching id, or null before the adapter exists or
     * when the control's page is not attached.
     */
    private SView getAttachedViewById(String controlId) {
        if (pagerAdapter == null) {
            return null;
        }
        for (SView item : pagerAdapter.getAttachedViews()) {
            if (item.getControlId().equals(controlId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Invisible table selections have no view to keep their filter current, so before values are
     * read the where clause is rebuilt from the formulas key. A filter that is not ready stores
     * null; JSON errors are logged and leave the previous clause.
     */
    private void updateInvisibleTableSelectionWhereClause() {
        List<Control> allControls = getAllControls();
        for (Control control : allControls) {
            if (!(control instanceof TableSelectionControl)) {
                continue;
            }
            TableSelectionControl table = (TableSelectionControl) control;
            if (table.getControlType() == ControlType.INVISIBLE) {
                SValue value = formValue.getValueByControlId(control.getControlId());
                if (value == null) {
                    continue;
                }

                String key = formulasManager.getKey();
                SelectDataQuery query = QueryUtils.createQueryForControl(table, key);
                try {
                    STableSelectionValue tableSelectionValue = (STableSelectionValue) value;
                    if (table.getServerSearchOptions().isFilterReady(key)) {
                        tableSelectionValue.setWhereClouse(query.formatWhereClauses().toString());
                    } else {
                        tableSelectionValue.setWhereClouse(null);
                    }
                } catch (JSONException e) {
                    Timber.e(e);
                }
            }
        }
    }

    /**
     * Writes the flag to the value first so views created later pick it up. Before pages exist,
     * the control's linked value gets the same flag and observers are not notified.
     */
    @Override
    public void enableRecalculated(String controlId, boolean isEnable) {
        SValue formControlValue = formValue.getValueByControlId(controlId);
        if (formControlValue != null) {
            formControlValue.setEnabled(isEnable);
        }
        if (!pageCreated) {
            final Control control = NorranexApplication.getConfig().getControlById(controlId);
            SValue linked = getLinkedValue(control);
            if (linked != null) {
                linked.setEnabled(isEnable);
            }
            return;
        }
        if (formControlValue != null) {
            for (SView item : pagerAdapter.getAttachedViews()) {
                if (controlId.equals(item.getControlId())) {
                    // The gate is off while the view changes state so callbacks triggered by
                    // setViewEnabled are ignored through wantReceive, then set to true whatever it
                    // was before.
                    needRecalculate = false;
                    item.setViewEnabled(isEnable);
                    needRecalculate = true;
                    break;
                }
            }
        } else {
            for (SView item : pagerAdapter.getAttachedViews()) {
                if (controlId.equals(item.getControlId())) {
                    item.setViewEnabled(isEnable);
                    break;
                }
            }
        }

        dataObservable.notifyEnableChanged(controlId, isEnable);
    }

    private void setNeedRecalculate(boolean needRecalculate) {
        this.needRecalculate = needRecalculate;
    }

    /**
     * Radio groups are re-evaluated against all values on each visibility change. Before pages
     * exist only the value and the linked value are updated; afterwards the view, observers and
     * the current page's layout follow.
     */
    @Override
    public void showRecalculated(String controlId, boolean isVisible) {
        SValue formControlValue = formValue.getValueByControlId(controlId);
        if (formControlValue != null) {
            formControlValue.setVisible(isVisible);
        }
        Config appConfig = NorranexApplication.getConfig();
        if (appConfig == null) {
            return;
        }
        Control control = appConfig.getControlById(controlId);
        if (control instanceof RadioInput) {
            final RadioInput rInput = (RadioInput) control;
            radioInputManager.enableRadioGroup(rInput.getGroupId(), formValue.getValues());
        }
        if (!pageCreated) {
            SValue linked = getLinkedValue(control);
            if (linked != null) {
                linked.setVisible(isVisible);
            }
            return;
        }
        for (SView item : pagerAdapter.getAttachedViews()) {
            if (controlId.equals(item.getControlId())) {
                item.setVisible(isVisible);
                break;
            }
        }
        dataObservable.notifyVisibleChanged(controlId, isVisible);
        refreshFormLayout();
    }

    /**
     * Returns the value of the control's linked control, or null when the control is null or has
     * no linked id.
     */
    private SValue getLinkedValue(Control control) {
        if (control == null) {
            return null;
        }
        String linkedControlId = control.getLinkedControlId();
        if (StringUtils.isNotBlank(linkedControlId)) {
            return formValue.getValueByControlId(linkedControlId);
        }
        return null;
    }

    /**
     * Toggles one tab of a multi-tab control. The stored page flag is set first; the view is
     * searched among top-level multi-tab views and, through getVisibleViewById, inside them.
     * Nothing happens on the view side before pages are created.
     */
    @Override
    public void showListRecalculated(String controlId, String itemId, boolean isVisible) {
        SValue formControlValue = formValue.getValueByControlId(controlId);
        if (formControlValue instanceof SContainerValue) {
            SContainerValue.Page pageById = ((SContainerValue) formControlValue).getPageById(itemId);
            if (pageById != null)
                pageById.setVisible(isVisible);
        }

        SView multiTabView = null;
        if (pageCreated) {
            List<SView> attachedViews = pagerAdapter.getAttachedViews();
            for (SView view : attachedViews) {
                if (!(view instanceof MultiTabView)) {
                    continue;
                }
                if (controlId.equals(view.getControlId())) {
                    multiTabView = view;
                } else {
                    multiTabView = ((MultiTabView) view).getVisibleViewById(controlId);
                }
                if (multiTabView != null) {
                    break;
                }
            }
        } else {
            return;
        }
        if (multiTabView instanceof MultiTabView) {
            ((MultiTabView) multiTabView).visibilityOfTabChanged(itemId, isVisible);
        }
    }

    /**
     * Only file-upload values are handled: the formula field id is mapped to the upload control's
     * own field id and stored as text on the value.
     */
    @Override
    public void itemListValueRecalculated(String controlId, String calculatedFieldId, SValue value) {
        SValue srcValue = formValue.getValueByControlId(controlId);
        if (srcValue instanceof SDataUploadValue) {
            FileUploadInput uploadControl = (FileUploadInput) control.getControlByControlId(controlId);
            if (uploadControl != null) {
                String fieldId = uploadControl.getFieldIdByFormulaField(calculatedFieldId);
                SDataUploadValue uploadValue = (SDataUploadValue) srcValue;
                uploadValue.setFormulasFields(fieldId, value.getTextValue());
            }
        }
    }

    /**
     * Relayouts only the current page. A page not created yet is skipped, and exceptions from the
     * layout are logged instead of thrown.
     */
    private void refreshFormLayout() {
        int currentPage = viewPager.getCurrentPage();
        try {
            FormLayout pageView = viewPager.getPageView(currentPage);
            if (pageView == null) {
                return;
            }
            pageView.refreshFormLayout();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Delivered now when pages exist; otherwise queued so results arrive after views are bound to
     * their values.
     */
    public void sendActivityResults(final Collection<SBundle> values) {
        if (pageCreated) {
            applyActivityResults(values);
        } else {
            ActivityResultsTask afterPageCreatedTask = new ActivityResultsTask(values);
            afterPageCreatedTasks.add(afterPageCreatedTask);
        }
    }

    /**
     * Refreshes every refreshable attached view, except manually refreshed controls unless the
     * behaviour config allows them.
     */
    public void refreshViews() {
        if (pagerAdapter == null) {
            return;
        }
        for (SView item : pagerAdapter.getAttachedViews()) {
            if (item instanceof Refreshable) {
                if (behaviourConfig.needRefreshManualControls || !manualRefreshedControlIds.contains(item.getControlId())) {
                    refreshView(item);
                }
            }
        }
    }

    /**
     * Force-refreshes only the named views and ignores the manual-refresh list; null or empty
     * input does nothing.
     */
    public void refreshViews(List<String> viewsIdList) {
        if (viewsIdList == null || viewsIdList.isEmpty()) {
            return;
        }
        for (SView item : pagerAdapter.getAttachedViews()) {
            if (viewsIdList.contains(item.getControlId())) {
                forceRefreshView(item);
            }
        }
    }

    /**
     * A nested form is reset without user effects and a calculated-datasource view refreshes
     * itself; any other view goes through refreshView.
     */
    private void forceRefreshView(SView item) {
        if (item instanceof FormView) {
            final FormView childForm = (FormView) item;
            childForm.reset(false);
        } else if (item instanceof DSCalculatedFieldView) {
            final DSCalculatedFieldView calculatedField = (DSCalculatedFieldView) item;
            calculatedField.refresh();
        } else {
            refreshView(item);
        }
    }

    /**
     * Calculated-datasource views and non-refreshable views are not refreshed here; the id is
     * logged instead.
     */
    private void refreshView(SView item) {
        if (item instanceof Refreshable && !(item instanceof DSCalculatedFieldView)) {
            ((Refreshable) item).refresh();
        } else {
            Timber.e("View with Id = " + item.getControlId() + "want to be Refreshable");
        }
    }

    /**
     * Save runs in two async steps: recalculate-on-submit fields, then lazy views writing into
     * formValue. The control kind then decides: table input validates and pops, table selection
     * pops, type 1, advanced and list controls submit, PDF form control clears its saved draft and
     * pops. Other controls do nothing here.
     */
    public void formSave() {
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        Control control = getControl();
                        if (control instanceof AbstractTableInput) {
                            ValidationResult res = formValidate();
                            if (res.getStatus() == 0) {
                                saveInputHistory();
                                saveAndBack(true);
                            } else {
                                showValidationError(res);
                            }
                        } else if (TableSelectionControl.isTableSelectionControl(control)) {
                            saveAndBack(true);
                        } else if (getType() == 1
                                || getControl() instanceof AdvancedControl
                                || getControl() instanceof AbstractListInput) {
                            formSubmit();
                        } else if (PdfFormControl.isPdfFormControl(control)) {
                            resetSavedData();
                            saveAndBack(true);
                        }
                    }

                });
            }
        });

    }

    /**
     * The pop action hands formValue to the form manager. Before pages exist it pops at once with
     * no save prompt; otherwise lazy views flush first and saveFormData may ask whether to keep a
     * draft.
     */
    public void saveAndBack(final boolean saveFormResultToBundle) {
        keyboardHide();
        clearFilters();

        // We should clear payment control value to prevent parent form from submit
        final Control control = getControl();
        if (control instanceof PaymentControl) {
            ((PaymentControl) control).clearUserCards();
        }
        if (this.control instanceof AbstractTableInput) {
            // A table row form marks its value as not needing recalculation before it is handed
            // back to the parent.
            formValue.needRecalculate = false;
        }
        final Executor executor = new Executor() {
            @Override
            public void execute() {
                NorranexApplication.getFormManager().popForm(formValue, saveFormResultToBundle);
            }
        };
        if (!pageCreated) {
            executor.execute();
            return;
        }
        updateValue(new Runnable() {
            @Override
            public void run() {
                saveFormData(executor, true);
            }
        });
    }

    /**
     * Returning true consumes the back press. A running submission always consumes it; otherwise
     * views on the current page are asked in order and the first one returning true stops the
     * loop.
     */
    @Override
    public boolean onBackButtonPressed() {
        return formSubmissionInProgress || dispatchBackEventToChildren();
    }

    private boolean dispatchBackEventToChildren() {
        boolean childCanceledBackAction = false;
        if (pagerAdapter != null && viewPager != null) {
            int currentPage = viewPager.getCurrentPage();
            List<SView> allVisibleViews = pagerAdapter.getViewsOnPage(currentPage);
            for (SView item : allVisibleViews) {
                if (item instanceof BackButtonListener) {
                    childCanceledBackAction = ((BackButtonListener) item).onBackButtonPressed();
                    if (childCanceledBackAction) {
                        break;
                    }
                }
            }
        }
        return childCanceledBackAction;
    }

    /**
     * Clears filter values stored on the control definitions, so the next opening of the form
     * starts unfiltered.
     */
    private void clearFilters() {
        List<Control> allControls = getAllControls();
        for (Control control : allControls) {
            if (control instanceof ServerFilteredControl) {
                ((ServerFilteredControl) control).clearFilterValues();
            }
        }
    }

    /**
     * Clears the views of server-filtered controls, unlike clearFilters, which clears the
     * definitions; views not attached are skipped.
     */
    private void clearServerFilteredControls() {
        final List<Control> allControls = getAllControls();
        Iterable<ServerFilteredControl> filteredControls = FluentIterable.from(allControls).filter(ServerFilteredControl.class);
        for (ServerFilteredControl filteredControl : filteredControls) {
            SView view = findViewByControlId(((Control) filteredControl).getControlId());
            if (view != null && view instanceof SCanBeCleared) {
                ((SCanBeCleared) view).clear();
            }
        }
    }

    /**
     * With nothing to save the next step runs at once. A direct caller gets a yes/no/cancel
     * dialog; a nested caller saves silently and continues.
     */
    public void saveFormData(final Executor nextExecutor, boolean directCaller) {
        final List<FormView> formsToSave = prepareFormsToSave();
        if (formsToSave.isEmpty()) {
            nextExecutor.execute();
            return;
        }

        if (directCaller) {
            showSaveDialog(nextExecutor, formsToSave);
            return;
        }
        saveAllFormDataToLocalDatabase(formsToSave);
        nextExecutor.execute();

    }

    /**
     * This form is saved when it has user input, is a UniversalForm and either type is not 2 or it
     * is a PDF form control. An attached PdfViewer also forces saving when there is input and
     * merges its value into formValue. Child forms with input and at least one action are added.
     */
    private List<FormView> prepareFormsToSave() {
        List<FormView> formsToSave = new ArrayList<>();
        final Control control = this.control.isControlContainer() ? this.control.getWrappedControl() : this.control;
        boolean shouldSaveForm = (hasUserInput() && control instanceof UniversalForm)
                && (getType() != 2 || control instanceof PdfFormControl);

        List<SView> children = pagerAdapter.getAttachedViews();
        for (SView view : children) {
            if (view instanceof PdfViewer) {
                SPdfFormValue formValue = ((PdfViewer) view).getValue();
                if (hasUserInput()) {
                    shouldSaveForm = true;
                }
                this.formValue.addControlValue(formValue);
            }
            if (view instanceof FormView) {
                final FormView childForm = (FormView) view;
                if (childForm.hasUserInput()) {
                    final String controlId = view.getControlId();
                    final Control c = NorranexApplication.getConfig().getControlById(controlId);
                    if ((c instanceof UniversalForm) && !((UniversalForm) c).getActions().isEmpty()) {
                        formsToSave.add(childForm);
                    }
                }
            }
        }

        if (shouldSaveForm) {
            // Inserted first so this form's draft is stored before any child drafts.
            formsToSave.add(0, this);
        }
        return formsToSave;
    }

    /**
     * No continues without saving, Yes saves every listed form then continues, Cancel closes the
     * dialog and stops, so the form stays open. The dialog cannot be dismissed another way.
     */
    private void showSaveDialog(final Executor nextExecutor, final List<FormView> formsToSave) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?"))
                .setCancelable(false).setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                nextExecutor.execute();
            }
        }).setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                saveAllFormDataToLocalDatabase(formsToSave);
                nextExecutor.execute();
            }
        }).setNeutralButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void saveAllFormDataToLocalDatabase(List<FormView> formsToSave) {
        for (FormView form : formsToSave) {
            form.storeFormDataToDatabase();
        }
    }

    public boolean hasUserInput() {
        return hasUserInput;
    }

    /**
     * Removes the stored draft for this form's values and control.
     */
    public void resetSavedData() {
        databaseInteractor.resetSavedData(formValue, control);
    }

    /**
     * Persists formValue for this control as a draft through the database interactor.
     */
    public void storeFormDataToDatabase() {
        databaseInteractor.storeFormDataToDatabase(formValue, control);
    }

    public Control getControl() {
        return control;
    }

    /**
     * Submits with the actions SubmitUtils derives from this control.
     */
    public void formSubmit() {
        formSubmit(SubmitUtils.getFormAction(getControl()));
    }

    /**
     * Submit steps, each in the callback of the one before: recalculate-on-submit fields, flush
     * lazy views, then a registration check, validation and an optional OAuth check. Any failing
     * step stops the chain after reporting.
     */
    public void formSubmit(final List<FormAction> formAction) {
        keyboardHide();
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                Timber.d("Recalculate on submit finished");
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        // A submission already running makes this call a no-op, which prevents a
                        // double submit from repeated taps.
                        if (formSubmissionInProgress) {
                            return;
                        }

                        PurchaseConfig purchaseConfig = NorranexApplication.getConfig().getPurchaseConfig();
                        if (!(getControl() instanceof LoginControl)
                                && purchaseConfig != null
                                && purchaseConfig.isEnforceRegistration()
                                && PurchaseHelper.isSubscriptionPurchased()
                                && NorranexApplication.getInstance().getUserInfo().equals(UserLoginInfo.EMPTY_USER)) {
                            if (needLoginListener != null) {
                                needLoginListener.needLogin();
                            }
                            return;
                        }
                        final ValidationResult validationResult = formValidate();
                        if (validationResult.getStatus() != 0) {
                            showValidationError(validationResult);
                            return;
                        }

                        // Without an OAuth datasource, or without network, submission starts
                        // directly and the submitter decides how to handle offline work.
                        final Integer oAuthDatasourceId = OAuthHelper.getOAuthDatasourceId(control);
                        if (oAuthDatasourceId == null || !Utils.isNetworkConnected()) {
                            startSubmit(formAction);
                            return;
                        }
                        final FullScreenProgressDialog progressDialog = FullScreenProgressDialog.show((Activity) getContext());
                        NewNorranexRequestor.getSharedInstance().verifyOAuth(oAuthDatasourceId, new AsyncHandler<String>() {
                            @Override
                            public void onSuccess(String response) {
                                progressDialog.dismiss();
                                // Only the exact string "True" counts as verified; any other
                                // answer starts the OAuth flow, which submits again on success.
                                if (response.equals("True")) {
                                    startSubmit(formAction);
                                } else {
                                    startOAuth(oAuthDatasourceId, formAction);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                progressDialog.dismiss();
                                showTooltip(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shown by runSubmit when a login or sign-up action is attempted offline; those actions are
     * not handed to the submitter.
     */
    private void showInternetError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder
                .setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Asks the user for a report format only when needUserFormatChoice allows it; otherwise the
     * callback gets DEFAULT synchronously.
     */
    public static void chooseReportFormat(Context context, final UniversalForm formControl, final SFormValue formValue, final ChooseFormatCallback callback) {
        if (needUserFormatChoice(formControl, formValue)) {
            askReportFormat(context, callback);
        } else {
            callback.onReportFormatSelected(FormSubmitTaskRecord.UserChosenReportType.DEFAULT);
        }
    }

    /**
     * The list starts with the third item selected. The checked position plus one is passed to
     * fromValue, so positions 0, 1 and 2 become values 1, 2 and 3. If the dialog is cancelled the
     * callback is not called and no submission starts.
     */
    private static void askReportFormat(Context context, final ChooseFormatCallback callback) {
        final String chooseFormatDialogTitle = Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report");
        final CharSequence[] allowedFormats = {Utils.getLocalString("xlsFormat", "Excel"), Utils.getLocalString("pdfFormat", "PDF"), Utils.getLocalString("bothFormat", "Both")};
        final int currentSelection = 2;    // "both" by default

        new AlertDialog.Builder(context)
                .setTitle(chooseFormatDialogTitle)
                .setSingleChoiceItems(allowedFormats, currentSelection, null)
                .setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        callback.onReportFormatSelected(FormSubmitTaskRecord.UserChosenReportType.fromValue(selectedPosition + 1));
                        dialog.dismiss();
                    }
                })

                .show();
    }

    /**
     * Requires both user format choice and report sharing. In BY_INPUT_CHOICE mode with a boolean
     * input configured, the answer is whether its text equals the yes value, e.g. yes value "Y"
     * and text "N" gives false. A missing input, value or id gives true.
     */
    private static boolean needUserFormatChoice(UniversalForm formControl, SFormValue values) {
        if (!formControl.isAllowUserChooseFormat()) {
            return false;
        }
        if (!formControl.isEnableFormReportSharing()) {
            return false;
        }
        if (formControl.getFormReportSharingMode() == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
            String controlId = formControl.getBooleanInputForChoiceId();
            if (StringUtils.isNotBlank(controlId)) {
                Control control = formControl.getControlByControlId(controlId);
                SValue aValue = values.getValueByControlId(controlId);
                if (control instanceof BooleanInput && aValue != null) {
                    String value = aValue.getTextValue();
                    return ((BooleanInput) control).getYesValue().equals(value);
                }
            }
        }
        return true;
    }

    /**
     * With no flagged fields the runnable runs synchronously; otherwise it runs when the formulas
     * manager reports completion. A null runnable is allowed.
     */
    private void recalculateOnSubmit(final Runnable runnable) {
        if (recalculateOnSubmitControlIds == null || recalculateOnSubmitControlIds.isEmpty()) {
            Timber.v("Recalculate on submit not started. Nothing to recalculate");
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        Timber.v("Recalculate on submit started");
        formulasManager.recalculateCalcManual(recalculateOnSubmitControlIds, new ControlValueFormulasManager.CompletionListener() {
            @Override
            public void onComplete() {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Subscription checks come first and post an event instead of submitting. The control must
     * resolve to a UniversalForm, directly or through a PDF form control, otherwise nothing
     * happens.
     */
    private void startSubmit(List<FormAction> formActions) {
        if (needNorranexSubscription(control)) {
            showSubscriptionDialog(true);
            return;
        } else if (needIAPSubscription(control)) {
            showSubscriptionDialog(false);
            return;
        }

        final UniversalForm universalForm = getUniversalForm();
        if (universalForm == null) {
            return;
        }

        // Progress and finish are reported through the event bus. The finish event is sticky and
        // carries the form id so notifySubmitSuccessfullyFinished can find the form that
        // submitted.
        Submitter.SubmissionListener submissionListener = new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
                formSubmissionInProgress = true;
                final BusMessages.ShowProgressBar message;
                if (universalForm.isShowMessages()) {
                    message = new BusMessages.ShowProgressBar(getProgressMessage(universalForm));
                } else {
                    message = new BusMessages.ShowProgressBar();
                }
                EventBus.getDefault().post(message);
            }

            @Override
            public void onSubmissionFinished() {
                formSubmissionInProgress = false;
                EventBus.getDefault().postSticky(new BusMessages.SubmitFinishedEvent(universalForm.getControlId()));
            }

            @Override
            public void onSubmissionError(Throwable error) {
                Timber.e(error);
                formSubmissionInProgress = false;
                EventBus.getDefault().postSticky(new BusMessages.SubmitFinishedEvent());

                // On error with close-after-submit, user input is cleared first so saveAndBack
                // finds nothing to save and the form closes without a prompt.
                if (universalForm.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE) {
                    hasUserInput = false;
                    saveAndBack(false);
                }
            }
        };

        chooseReportFormat(getContext(), universalForm, formValue, new ChooseFormatCallback() {
                    @Override
                    public void onReportFormatSelected(FormSubmitTaskRecord.UserChosenReportType reportType) {
                        runSubmit(universalForm, formValue, submissionListener, formActions, reportType);
                    }
                }
        );

    }

    /**
     * The connectivity flag is passed to the submitter factory so it can pick an online or offline
     * submitter. The submitter is kept so destroy can release it.
     */
    public void runSubmit(UniversalForm universalForm, SFormValue formValue, Submitter.SubmissionListener submissionListener, List<FormAction> formActions, FormSubmitTaskRecord.UserChosenReportType reportType) {
        boolean isConnected = Utils.isConnected();
        if (!isConnected && isLoginOrSignUpAction(getControl())) {
            showInternetError();
            return;
        }

        submitter = submitterFactory.getSubmitter(
                getContext(), universalForm, formValue, formActions, reportType, isConnected);
        submitter.setSubmissionListener(submissionListener);
        submitter.submit();
    }

    /**
     * Returns the control itself when it is a UniversalForm, the inner form of a PDF form control,
     * or null.
     */
    public UniversalForm getUniversalForm() {
        return (getControl() instanceof UniversalForm) ? ((UniversalForm) getControl())
                : (PdfFormControl.isPdfFormControl(getControl())) ? PdfFormControl.getPdfControl(getControl()) : null;
    }

    /**
     * Uses the form's configured start message; a blank message falls back to the localized
     * "waitForSubmit" text.
     */
    String getProgressMessage(UniversalForm universalForm) {
        final String text = universalForm.getSubmitStartedMessage();
        if (!StringUtils.isNotBlank(text)) {
            return Utils.getLocalString("waitForSubmit");
        }
        return text;
    }

    /**
     * Login controls are exempt. A missing app module is treated like an expired trial, so
     * submission is blocked.
     */
    private boolean needNorranexSubscription(Control currentControl) {
        if (currentControl instanceof LoginControl) {
            return false;
        }
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        return (appModule == null || appModule.isTrialAndExpired());
    }

    /**
     * hasFreeSubmits is evaluated only when IAP is enabled and no subscription is purchased, so
     * the free-submit counter only advances in that case.
     */
    private boolean needIAPSubscription(Control currentControl) {
        if (currentControl instanceof LoginControl) {
            return false;
        }
        return PurchaseHelper.isEnabledIap()
                && !PurchaseHelper.isSubscriptionPurchased()
                && !hasFreeSubmits(currentControl);
    }

    /**
     * Consumes one free submission as a side effect. Example: limit 3, stored count 2 → count
     * becomes 3, returns true; count 3 → false. Anonymous users or an expired trial get false.
     * Non-UniversalForm controls or a null limit return true.
     */
    private boolean hasFreeSubmits(Control currentControl) {
        if (currentControl instanceof UniversalForm) {
            final UniversalForm form = (UniversalForm) currentControl;
            Integer freeSubmissionsLimit = form.getFreeSubmissionsLimit();
            if(freeSubmissionsLimit != null) {
                if (NorranexApplication.getInstance().getUserInfo().isAnonymous() || PurchaseHelper.isTrialEnabledAndExpired()) {
                    return false;
                }

                String formId = form.getControlId();
                NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
                if(appModule != null) {
                    AppPrefs appPrefs = appModule.getAppPrefsProvider().getAppPrefs();
                    int formSubmissionCount = appPrefs.getFormSubmissionCount(formId);
                    if (formSubmissionCount < freeSubmissionsLimit) {
                        appPrefs.setFormSubmissionCount(formId, formSubmissionCount + 1);
                        return true;
                    }
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Posts the event for the host to show the right subscription prompt; the IAP variant carries
     * this form's id.
     */
    private void showSubscriptionDialog(boolean isSnappi) {
        final Object event = isSnappi ? new BusMessages.NeedNorranexSubscription() : new BusMessages.NeedIapSubscription(getControlId());
        EventBus.getDefault().post(event);
    }

    /**
     * On success submission restarts at startSubmit, skipping recalculation and validation already
     * done; on error the message is shown as a toast.
     */
    private void startOAuth(int dsId, final List<FormAction> actions) {
        OAuthHelper.startOAuth(dsId, null, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String response) {
                FormView.this.startSubmit(actions);
            }

            @Override
            public void onError(Exception e) {
                FormView.this.showTooltip(e.getMessage());
            }
        });
    }

    /**
     * Creates empty values for radio inputs and all form inputs, clears filters and table
     * selections, rebinds each child to its value, clears nested forms recursively, then
     * recalculates every formula with the gate held off.
     */
    public void formClear(boolean userInitiated) {
        setNeedRecalculate(false);
        Timber.d("Clear form");
        keyboardHide();
        List<SView> children = pagerAdapter.getAttachedViews();
        List<NorranexPage> pages = pagerAdapter.getAllPage();
        final List<Control> radioInputs = radioInputManager.getAllRadioInputs(pages);
        List<FormInput> formInputs = getAllFormInputs();
        // Radio inputs and form inputs go into one list so a single pass replaces them all with
        // empty, non-default values.
        radioInputs.addAll(formInputs);
        createEmptyValues(radioInputs);
        clearFilters();
        clearServerFilteredControls();
        final int pagesCount = pagerAdapter.getCount();
        for (int i = 0; i < pagesCount; i++) {
            final NorranexPage page = pagerAdapter.getPage(i);
            for (Control control : page.getControls()) {
                if (TableSelectionControl.isTableSelectionControl(control)) {
                    SValue value = formValue.getValueByControlId(control.getControlId());
                    if (value instanceof STableInputValue) {
                        ((STableInputValue) value).clear();
                    }
                }
            }
        }

        for (SView child : children) {
            if (child instanceof PdfViewer) {
                ((PdfViewer) child).clear(userInitiated);
            } else {
                String controlId = child.getControlId();
                SValue value = formValue.getValueByControlId(controlId);
                if (value != null) {
                    // A value is enabled only when its view is both enabled and visible at clear
                    // time.
                    value.setEnabled(child.isViewEnabled() && child.isVisible());
                    value.setParentValue(formValue);
                    child.setValue(value);
                }
                if (child instanceof Refreshable) {
                    if (child instanceof FormView) {
                        // Child forms are cleared recursively before this form recalculates
                        FormView childForm = (FormView) child;
                        childForm.formClear(userInitiated);
                    } else if (!manualRefreshedControlIds.contains(child.getControlId())) {
                        refreshView(child);
                    }
                }
            }
        }
        // Listeners are set again before the full recalculation so results reach this form's
        // callbacks.
        formulasManager.setListeners(this, this, this, this, this, this);
        formulasManager.recalculateAll();
        setNeedRecalculate(true);
        refreshFormLayout();
        recalculateFilledPercentage();
        loadInputHistory();
        hasUserInput = false;
    }

    /**
     * Closes the gate while a page is built so callbacks fired during view creation are ignored.
     */
    @Override
    public void onPageCreationStarted(BaseFormPageAdapter adapter, int pageNumber) {
        setNeedRecalculate(false);
    }

    /**
     * Binds each view on the new page to its value, visibility and enabled state, wires listeners,
     * runs queued tasks, and only then marks pages as created. Callbacks during this method
     * therefore still see the pre-page path.
     */
    @Override
    public void onPageCreated(BaseFormPageAdapter adapter, int pageNumber, final FormLayout pageView) {
        Timber.d("onPageCreated");
        keyboardHide();
        // The saved scroll is applied only on the restored page and only when positive; posting
        // waits for the page to be laid out.
        if (initPageNumber == pageNumber && initScrollY > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pageView.jumpFormToY(initScrollY);
                }
            });
        }
        boolean pdfForm = control instanceof PdfForm;
        List<SView> pageViews = adapter.getViewsOnPage(pageNumber);

        for (final SView view : pageViews) {
            String controlId = view.getControlId();
            final Control control = this.control.getControlByControlId(controlId);
            final SValue formControlValue = formValue.getValueByControlId(controlId);

            if (formControlValue != null) {
                view.setVisible(formControlValue.isVisible());
                view.setViewEnabled(formControlValue.isEnabled());
                formControlValue.setParentValue(formValue);
            }

            // Table rows are fully recalculated before the table view receives its value, so
            // derived columns are current when shown.
            if (view instanceof STableInputView) {
                STableInputValue tableValue = (STableInputValue) formControlValue;
                AbstractTableInput tableControl = (AbstractTableInput) control;
                TableUtils.fullRecalculateTableRows(tableValue, tableControl);
            }
            // Inside a multiline entry form, an empty date input with a configured default is set
            // to the current time before binding.
            if ((this.control instanceof MultilineEntryInput) && (formControlValue != null) && (formControlValue.isEmpty())) {
                if ((control instanceof DatetimeInput) && (StringUtils.isNotBlank(((DatetimeInput) control).getDefaultValue()))) {
                    if (formControlValue instanceof SCalendarValue) {
                        SCalendarValue datetime = (SCalendarValue) formControlValue;
                        datetime.setEmpty(false);
                        datetime.setCalendar(Calendar.getInstance());
                    }
                }
            }
            view.setValue(formControlValue);

            // On a PDF form, controls with a PDF frame get an overlay bound to their view and
            // synced immediately.
            if (pdfForm
                    && control instanceof PdfControl
                    && ((PdfControl) control).getPdfFrame() != null) {
                pageView.getPdfView().bind(view, (PdfControl) control).syncOverlay();
            }

            if (view instanceof SClickable) {
                ((SClickable) view).setSButtonClickListener(FormView.this);
            }


            if (view instanceof HasInputHistory && control instanceof FormInput) {
                final HasInputHistory inputController = (HasInputHistory) view;
                FormInput formInput = (FormInput) control;
                inputController.setHistoryEnabled(formInput.isSaveInputHistory());
                if (formInput.isSaveInputHistory()) {
                    InputHistoryManager.setInputHistory(controlId, inputController);
                }
            }

            view.setSViewListener(this);
            if (view instanceof SSearchable) {
                ((SSearchable) view).setSearchListener(FormView.this);
            }

            if (view instanceof FormView
                    && ((FormView) view).getControl() instanceof UniversalForm) {
                ((FormView) view).setBehaviourConfig(getBehaviourConfig());
            }
            if (view instanceof SCanBeChanged) {
                ((SCanBeChanged) view).setUserInputListener(this);
            }
            if (view instanceof ContainerDataObserver) {
                dataObservable.registerObserver((ContainerDataObserver) view);
            }

        }

        refreshViews();
        radioInputManager.updateGroupsValue();
        Timber.d("requestLayout before afterPageCreatedTasks ");
        refreshFormLayout();

        // Tasks are removed as they run, so each queued task runs once even if pages are created
        // again.
        Iterator<Runnable> iterator = afterPageCreatedTasks.iterator();
        while (iterator.hasNext()) {
            final Runnable next = iterator.next();
            next.run();
            iterator.remove();
        }

        // Child forms report invalidation to this form and queue their behaviour tasks only after
        // this page's tasks have run.
        for (SView view : pageViews) {
            if (view instanceof SAdvancedListView) {
                ((SAdvancedListView) view).setInvalidateListener(FormView.this);
            } else if (view instanceof FormView) {
                FormView childForm = (FormView) view;
                childForm.setInvalidateListener(FormView.this);
                childForm.performBehaviour();
            }
        }
        checkAndDisableSharingButtons(pageViews);

        pageCreated = true;
        setNeedRecalculate(true);
        recalculateFilledPercentage();
    }

    /**
     * Clones every current value under its own id, giving reset(true) a snapshot that later edits
     * do not change.
     */
    private void saveInitialState() {
        initialValues = new ArrayList<>();
        for (SValue value : formValue.getValues()) {
            initialValues.add(value.clone(value.getControlId()));
        }
    }

    /**
     * Radio values go through the radio manager, which may return another value or null; null
     * stops here. The save menu item stays disabled until dependent formulas finish, and focus is
     * requested again after the updates.
     */
    @Override
    public void onValueChanged(SValue updatedValue) {
        Timber.d("logging onValueChanged()");
        SValue value = updatedValue;
        if (updatedValue instanceof SRadioInputValue) {
            final List<SView> allViews = pagerAdapter.getAttachedViews();
            value = radioInputManager.onValueUpdated((SRadioInputValue) updatedValue, allViews);
        }
        View focusedView = findFocus();
        if (value == null) {
            return;
        }
        final List<SView> attachedViews = pagerAdapter.getAttachedViews();
        formValue.addControlValue(value);
        if (appMenuProvider != null) {
            appMenuProvider.enableSaveOptionMenu(false);
        }
        formulasManager.recalculateDependentCalc(value, new ControlValueFormulasManager.CompletionListener() {
            @Override
            public void onComplete() {
                if (appMenuProvider != null) {
                    appMenuProvider.enableSaveOptionMenu(true);
                }
            }
        });
        checkAndDisableSharingButtons(attachedViews);

        final String controlId = updatedValue.getControlId();
        if (updatedValue instanceof SListValue) {
            final MultipleChoiceList multiChoice = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(controlId);
            updateChildMultichoice(multiChoice);
        }

        recalculateFilledPercentage();
        if (focusedView != null) {
            focusedView.requestFocus();
        }
        syncPdfOverlay(controlId);
    }

    /**
     * Stops at the first page whose PDF view has an overlay for the control, so a control bound on
     * two pages redraws only the first.
     */
    private void syncPdfOverlay(String controlId) {
        int pagesCount = pagerAdapter.getCount();
        for (int i = 0; i < pagesCount; i++) {
            NorranexPdfFormView formView = pagerAdapter.getPdfView(i);
            if (formView != null) {
                PdfOverlayBinder overlayBinder = formView.getBinder(controlId);
                if (overlayBinder != null) {
                    overlayBinder.syncOverlay();
                    formView.redraw();
                    break;
                }
            }
        }
    }

    /**
     * Syncs every overlay of the page's top-level controls, then redraws once. A page without a
     * PDF view is skipped.
     */
    private void syncPdfOverlaysOnPage(int page) {
        NorranexPdfFormView pdfFormView = pagerAdapter.getPdfView(page);
        if (pdfFormView != null) {
            NorranexPage currentPage = pagerAdapter.getPage(page);
            if (currentPage != null) {
                List<Control> allControls = currentPage.getControls();
                for (Control control : allControls) {
                    PdfOverlayBinder overlayBinder = pdfFormView.getBinder(control.getControlId());
                    if (overlayBinder != null) {
                        overlayBinder.syncOverlay();
                    }
                }
            }
            pdfFormView.redraw();
        }
    }

    private void syncPdfOverlays() {
        final int pagesCount = pagerAdapter.getCount();
        for (int i = 0; i < pagesCount; i++) {
            syncPdfOverlaysOnPage(i);
        }
    }

    /**
     * Share buttons that are not limited to predefined content are enabled only while some
     * sharing-enabled control has a non-empty value.
     */
    private void checkAndDisableSharingButtons(List<SView> attachedViews) {
        final List<Control> allControls = getAllVisibleControls();
        for (Control control : allControls) {
            if ((control instanceof ShareButton) && !((ShareButton) control).isSharePredefinedOnly()) {
                for (SView view : attachedViews) {
                    if (view.getControlId().equals(control.getControlId()) && view instanceof SCustomButtonView) {
                        ((SCustomButtonView) view).setEnabled(!isShareFormEmpty());
                    }
                }
            }
        }
    }

    /**
     * Refreshes hidden table-selection filters, then lets lazy views write pending input into
     * formValue; finishRunnable runs when processing ends.
     */
    public void updateValue(final Runnable finishRunnable) {
        updateInvisibleTableSelectionWhereClause();
        LazyViewsProcessor.process(pagerAdapter.getAttachedViews(), formValue, finishRunnable);
    }

    private List<Control> getAllControls() {
        return getAllControls(getControl().getPages());
    }

    /**
     * Depth-first list in which each container appears before its nested controls, so containers
     * and their children are both included.
     */
    private List<Control> getAllControls(List<NorranexPage> pages) {
        List<Control> allControls = new ArrayList<>();
        for (NorranexPage page : pages) {
            for (Control control : page.getControls()) {
                if (control instanceof ContainerControl) {
                    allControls.add(control);
                    allControls.addAll(getAllControls(control.getPages()));
                } else {
                    allControls.add(control);
                }
            }
        }
        return allControls;
    }

    /**
     * Map keyed by control id. A container's nested controls are put before the container itself,
     * and a repeated id keeps the last control written.
     */
    private Map<String, Control> getControlsOnAllPages(List<NorranexPage> pages) {
        Map<String, Control> allControls = new HashMap<>();
        for (NorranexPage page : pages) {
            for (Control control : page.getControls()) {
                if (control instanceof ContainerControl) {
                    allControls.putAll(getControlsOnAllPages(control.getPages()));
                }
                allControls.put(control.getControlId(), control);
            }
        }
        return allControls;
    }

    /**
     * Walks the adapter's pages rather than the control's pages, so it needs the adapter to exist.
     */
    private List<Control> getAllVisibleControls() {
        return getAllControls(pagerAdapter.getAllPage());
    }

    /**
     * Returns false on the first sharing-enabled control with a non-empty value; no controls, or
     * only empty ones, give true.
     */
    private boolean isShareFormEmpty() {
        for (Control control : getAllVisibleControls()) {
            final String controlId = control.getControlId();
            if (control.isSharingEnabled() && !formValue.getValueByControlId(controlId).isEmpty()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Finds multi-choice lists whose database options name the changed list as parent and asks
     * their attached views to update the selection.
     */
    private void updateChildMultichoice(MultipleChoiceList multiChoice) {
        final List<SView> attachedViews = pagerAdapter.getAttachedViews();
        List<MultipleChoiceList> dependentControls = new ArrayList<>();
        for (Control control : getAllVisibleControls()) {
            if ((control instanceof MultipleChoiceList)
                    && ((MultipleChoiceList) control).getDbOptions() != null
                    && (multiChoice.getControlId()).equals((((MultipleChoiceList) control).getDbOptions().getParentMultipleInputId()))) {
                dependentControls.add((MultipleChoiceList) control);
            }
        }
        for (MultipleChoiceList dependent : dependentControls) {
            for (SView view : attachedViews) {
                if (view.getControlId().equals(dependent.getControlId())) {
                    ((SMultiChoiceView) view).updateSelection();
                }
            }
        }
    }

    /**
     * Runs only when the form shows a percentage and the gate is on; the count is computed over
     * all controls, containers included.
     */
    private void recalculateFilledPercentage() {
        if (showFormFillingPercent && needRecalculate) {
            final List<Control> allControls = getAllControls();
            final FormFillingPercent task = new FormFillingPercent(allControls, formValue, fillingPercentView);
            task.execute();
        }
    }


    /**
     * Children ask this before sending changes; it returns the needRecalculate gate.
     */
    @Override
    public boolean wantReceive() {
        return needRecalculate;
    }

    @Override
    public void onSearchStarted(String controlId, String text) {
        keyboardHide();
    }


    public void keyboardHide() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                getWindowToken(), 0);
    }

    /**
     * Guarded so a second call does nothing. Subscriptions, listener registrations, posted
     * messages, pager, adapter, observers, formulas and submitter are released so late callbacks
     * cannot reach a torn-down form.
     */
    private void destroy() {
        if (isDestroyed) {
            return;
        }
        isDestroyed = true;
        compositeDisposable.clear();
        DataSourceManager.getInstance().unregisterInvalidateListener(this);
        handler.removeCallbacksAndMessages(null);
        if (pageIndicator != null) {
            pageIndicator.setOnPageChangeListener(null);
            pageIndicator.setViewPager(null);
            pageIndicator = null;
        }
        if (pagerAdapter != null) {
            pagerAdapter.setListener(null);
            pagerAdapter.setFormValue(null);
            pagerAdapter = null;
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }
        dataObservable.unregisterAll();
        if (formulasManager != null) {
            formulasManager.setListeners(null, null, null, null, null, null);
            formulasManager.stop();
        }
        sViewFactory = null;
        buttonListenerFactory = null;
        if (submitter != null) {
            submitter.destroy();
            submitter = null;
        }
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * The factory builds an action from the visible controls and formValue. The click is reported
     * as handled even when no action exists.
     */
    @Override
    public boolean onSButtonClick(SView clickedView) {
        final List<Control> allVisibleControls = getAllVisibleControls();

        final Executor listener = buttonListenerFactory.setButtons(allVisibleControls)
                .setFormValue(formValue).getListener(clickedView);
        if (listener == null) {
            return true;
        }
        listener.execute();
        keyboardHide();
        return true;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SFormValue getValue() {
        return formValue;
    }

    /**
     * Starts a full reload: pending messages are dropped, pages count as not created, old page
     * content is removed, then loadData runs.
     */
    @Override
    public void setValue(SFormValue value) {
        handler.removeCallbacksAndMessages(null);
        pageCreated = false;
        cleanContent();
        this.formValue = value;
        loadData();
    }

    /**
     * Removes page content but keeps the progress bar that init added, so it can show during the
     * reload.
     */
    private void cleanContent() {
        Timber.d("cleanContent()");
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            if (!(child instanceof ProgressBar)) {
                removeViewInLayout(child);
            }
        }
    }

    /**
     * Builds an Rx chain of five stages, all subscribed on io, whose result reaches onDataLoaded
     * on the main thread. Clearing the composite first cancels a load still running from an
     * earlier setValue.
     */
    private void loadData() {
        progressBar.setVisibility(VISIBLE);
        compositeDisposable.clear();

        final Disposable disposable = Single.create(emitter -> {
            FormFieldsAutoFiller formFieldsAutoFiller = new FormFieldsAutoFiller();
            formFieldsAutoFiller.setKey(formValue.getKey());
            List<SValue> values = formFieldsAutoFiller.getAutoFillValues(control);

            if (!emitter.isDisposed()) {
                emitter.onSuccess(values);
            }
        })
                .subscribeOn(Schedulers.io())
                .flatMap(result -> {
                    // Stage two keeps the auto-fill values and looks up a datasource item for the
                    // form's mode; a found item replaces the form value's item.
                    formLevelAutoFillValues = (List<SValue>) result;

                    FormDatasourceItemAutoFiller datasourceItemAutoFiller = new FormDatasourceItemAutoFiller(type);
                    datasourceItemAutoFiller.setKey(formValue.getKey());
                    DatasourceItem item = datasourceItemAutoFiller.getAutoFillDatasourceItem(control, formValue.getDatasourceItem(), formValue.getMode());
                    if (item != null) {
                        formValue.setDatasourceItem(item);
                    }
                    return Single.just(Optional.fromNullable(item));
                })
                .subscribeOn(Schedulers.io())
                .flatMap(item -> {
                    // Stage three adds form-level auto-fill values only for ids with no value yet,
                    // so values already present win, then creates default values for every control
                    // still missing one.
                    datasourceItemForAutoFill = item.isPresent() ? item.get() : null;

                    for (SValue value : formLevelAutoFillValues) {
                        if (formValue.getValueByControlId(value.getControlId()) == null) {
                            formValue.addControlValue(value);
                        }
                    }

                    return Single.just(createControlValues(datasourceItemForAutoFill, getControl().getPages(),
                            formValue.getValues(), getType(), formValue.getMode()));

                })
                .subscribeOn(Schedulers.io())

                .flatMap(values -> {
                    // Stage four may overwrite values from the saved draft, then builds the radio
                    // manager, the id lists and the formulas manager, whose callback records a
                    // cyclic formula.
                    formValue.addControlValues(values);

                    boolean wasLoadedFromDatabase = behaviourConfig.needLoad ?
                            loadFormDataFromDatabase(formValue) : false;

                    radioInputManager = new RadioInputManager(formValue);
                    radioInputManager.updateValues();
                    radioInputManager.updateGroupsValue();

                    final List<Control> allControls = getAllControls();
                    recalculateOnSubmitControlIds = collectRecalculateOnSubmitControls(allControls);
                    manualRefreshedControlIds = collectManualRefreshedViews(allControls);
                    formulasManager = new ControlValueFormulasManager(allControls,
                            formValue, (formula, control) -> {
                        cyclicFormula = formula;
                        cyclicControl = control;
                    });

                    // The map carries whether a draft was loaded and whether location permission
                    // was granted into the next stage.
                    Map<String, Boolean> map = new HashMap<>();
                    map.put("savedState", wasLoadedFromDatabase);
                    map.put("isPermissionGranted", false);

                    Single<Map<String, Boolean>> single = Single.just(map);
                    // When formulas need location, the permission check runs on the host activity;
                    // on permission a single location update is requested.
                    if (formulasManager.needLocationPermission()) {
                        final LocationStrategy strategy = NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy();
                        boolean savedState = wasLoadedFromDatabase;
                        single = strategy.checkLocation(
                                (RxPermissionDispatcherActivity) getContext())
                                .doOnSuccess(isAllowed -> {
                                    if (isAllowed) {
                                        strategy.singleUpdate();
                                        map.put("isPermissionGranted", true);
                                    }
                                })
                                .flatMap(location -> {
                                    map.put("savedState", savedState);
                                    return Single.just(map);
                                });

                    }
                    return single;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .flatMap(resMap -> {
                    Boolean savedState = resMap.get("savedState");
                    Boolean isPermissionGranted = resMap.get("isPermissionGranted");

                    final LocationStrategy strategy = NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy();
                    if (isPermissionGranted) {
                        int attemptsToGetLocation = 15;
                        while (strategy.getLocation().getLatitude() == 0) {
                            Thread.sleep(1000);
                            attemptsToGetLocation--;
                            if (attemptsToGetLocation <= 0) {
                                break;
                            }
                        }
                    }
                    return Single.just(savedState);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wasLoadedFromDatabase -> {
                            onDataLoaded(wasLoadedFromDatabase);
                        }
                        , throwable -> {
                            Timber.e(throwable);
                            progressBar.setVisibility(GONE);
                            showTooltip(throwable.getMessage());
                        }
                );
        // Kept so a later loadData or destroy can cancel this chain.
        compositeDisposable.add(disposable);
    }

    /**
     * Names the cyclic formula and, when known, the control's name and class; pages are still
     * built but formulas are not recalculated first.
     */
    private void showCyclicDependencyAlert() {
        StringBuilder msg = new StringBuilder();
        msg.append("Cyclic dependency found in formula ").append(cyclicFormula);
        if (cyclicControl != null) {
            msg.append("\n");
            msg.append("Control name: ").append(cyclicControl.getName()).append(",");
            msg.append(" control type: ").append(cyclicControl.getClass().getSimpleName());
        }
        msg.append("\n");
        msg.append("Formulas will not work on this page");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Warning")
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, which) -> {
                });

        builder.create().show();
    }

    private void onDataLoaded(Boolean wasLoadedFromDatabase) {
        rebuildingContent(wasLoadedFromDatabase);
        initInvalidateWhenDataSourceChanged();
    }

    /**
     * Only UniversalForm controls with connected datasources register; onDataSourceInvalidated
     * then resets the form.
     */
    private void initInvalidateWhenDataSourceChanged() {
        Control control = this.control;
        if (control instanceof UniversalForm) {
            final Collection<Integer> dataSources = ((UniversalForm) control).getConnectedDatasources();
            if (dataSources != null && !dataSources.isEmpty()) {
                DataSourceManager.getInstance().registerInvalidateListener(this, dataSources.toArray(new Integer[dataSources.size()]));
            }
        }
    }

    /**
     * Reads the percentage option, refreshes preload state and enables formulas. Without a cycle,
     * pages are created only after the full recalculation completes. Example: needCalcDefault true
     * and draft loaded → the second argument is true.
     */
    private void rebuildingContent(boolean wasLoadedFromDatabase) {
        Timber.d("logging rebuildingContent()");
        Control control = this.control;
        if (control instanceof UniversalForm) {
            this.showFormFillingPercent = ((UniversalForm) control).isPercent();
        }
        DataPreloadManager.updateValue(formValue);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this, this);
        if (cyclicFormula != null) {
            createPages();
            showCyclicDependencyAlert();
        } else {
            formulasManager.recalculateAll(
                    !behaviourConfig.needRefreshManualControls,
                    !behaviourConfig.needCalcDefault || wasLoadedFromDatabase,
                    () -> createPages());
        }
    }

    /**
     * Creates the view factory and adapter from formValue, then the pager; setting needRecalculate
     * on the value afterwards lets later changes recompute.
     */
    private void createPages() {
        progressBar.setVisibility(GONE);
        sViewFactory = new SViewFactory(getContext(), NewNorranexRequestor.getSharedInstance());
        pagerAdapter = createPageAdapter(sViewFactory, formValue);

        createViewPager();
        formValue.needRecalculate = true;
        setFocusIfNeed();
    }

    private void showTooltip(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Framed forms do not take focus; other forms focus themselves before their children.
     */
    private void setFocusIfNeed() {
        Control control = this.control;
        final boolean shouldSetFocus;
        if (control instanceof UniversalForm) {
            final UniversalForm.FrameType frameType = ((UniversalForm) control).getFrameType();
            shouldSetFocus = !UniversalForm.FrameType.FRAMED_VIEW.equals(frameType);
        } else {
            shouldSetFocus = true;
        }
        if (shouldSetFocus) {
            setFocusableInTouchMode(true);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            requestFocus();
        }
    }

    /**
     * Adds all control pages and binds formValue and this listener. Controls that can be shown as
     * a PDF form start in PDF or form mode as configured.
     */
    public FormPageAdapter createPageAdapter(SViewFactory viewFactory, SFormValue formValue) {
        FormPageAdapter pagerAdapter = new FormPageAdapter(viewFactory);
        pagerAdapter.addPageAll(getControl().getPages());
        pagerAdapter.setFormValue(formValue);
        pagerAdapter.setListener(this);
        if (NorranexPdfFormViewKt.canDisplayAsPdfForm(control)) {
            pagerAdapter.switchMode(((PdfForm) control).isViewAsPdf() ? FormMode.PDF : FormMode.FORM);
        }

        return pagerAdapter;
    }

    /**
     * More than one page inflates the layout with the underline indicator and percentage view; a
     * single page uses SinglePageViewPager with no percentage view, so fillingPercentView stays
     * null.
     */
    protected void createViewPager() {
        if (pagerAdapter.getCount() > 1) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            View content = mInflater.inflate(R.layout.form_view, this, true);
            final MultiplePageViewPager pager;
            viewPager = pager = (MultiplePageViewPager) content.findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            pageIndicator = (UnderlinePageIndicator) content.findViewById(R.id.pagerTitleStrip);
            pageIndicator.setFades(false);
            pageIndicator.setViewPager(pager);
            pageIndicator.setOnPageChangeListener(this);
            pager.setCurrentPage(initPageNumber);
            final TextView percentTextView;
            fillingPercentView = percentTextView = (TextView) content.findViewById(R.id.fillingPercent);
            percentTextView.setVisibility(showFormFillingPercent ? VISIBLE : GONE);
            percentTextView.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
        } else {
            viewPager = new SinglePageViewPager(FormView.this);
            viewPager.setOnPageChangeListener(FormView.this);
            viewPager.setAdapter(pagerAdapter);
        }
    }

    // @return set of controlIDs with recalculate on submit
    private static Set<String> collectRecalculateOnSubmitControls(List<Control> allControls) {
        Set<String> ids = new HashSet<>();
        for (Control control : allControls) {
            if (control instanceof CalculatedField) {
                if (((CalculatedField) control).isRecalculateOnSubmit()) {
                    ids.add(control.getControlId());
                }
            }
        }
        return ids;
    }

    /**
     * Select buttons contribute every control they fill; calculate buttons contribute only
     * datasource-calculated fields. The list may hold duplicate ids.
     */
    private static List<String> collectManualRefreshedViews(List<Control> allControls) {
        List<String> ids = new ArrayList<>();
        for (Control control : allControls) {
            if (control instanceof SelectButton) {
                SelectButton selectButton = (SelectButton) control;
                Set<String> selectControls = selectButton.getSelectControls();
                ids.addAll(selectControls);
            } else if (control instanceof CalculateButton) {
                CalculateButton calculateButton = (CalculateButton) control;
                Set<String> calculatedFields = calculateButton.getCalculatedFieldsId();
                for (String fieldId : calculatedFields) {
                    Control aControl = NorranexApplication.getConfig().getControlById(fieldId);
                    if (aControl instanceof DSCalculatedField) {
                        ids.add(fieldId);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Creates values only for controls without one. Values are cleared when the form is type 1 in
     * edit mode and the control is a form input, or in edit mode for any table input. Example:
     * type 0, edit mode, text input → not cleared.
     */
    private List<SValue> createControlValues(DatasourceItem dataSourceItem, List<NorranexPage> pages,
                                             List<SValue> alreadyInitValues, final int formType, int mode) {
        final Map<String, Control> allControls = getControlsOnAllPages(pages);
        for (SValue value : alreadyInitValues) {
            allControls.remove(value.getControlId());
        }
        List<SValue> values = new ArrayList<>();
        for (Control control : allControls.values()) {
            boolean clearValue = (formType == 1 && mode == SFormValue.MODE_EDIT
                    && control instanceof FormInput)
                    || (mode == SFormValue.MODE_EDIT && control instanceof AbstractTableInput);
            final SValue value = SValueFactory.createControlValue(control, dataSourceItem, clearValue);
            values.add(value);
        }
        return values;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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
     * Forwards the result to every waiting child and reports it as not handled.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        for (SView item : pagerAdapter.getAttachedViews()) {
            if (item instanceof WaitActivityResult) {
                ((WaitActivityResult) item).onActivityResult(bundle);
            }
        }
        return false;
    }

    public NeedLoginListener getNeedLoginListener() {
        return needLoginListener;
    }

    public void setNeedLoginListener(final NeedLoginListener needLoginListener) {
        this.needLoginListener = needLoginListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Updates the title, syncs the new page's PDF overlays, rebuilds the page's custom menu items
     * and picks the keyboard mode.
     */
    @Override
    public void onPageSelected(int position) {
        if (changeTitleListener != null) {
            final Control control = getControl();
            final String title = getTitle();
            final boolean value = (control instanceof UniversalForm) && !((UniversalForm) control).isSubmitButtonOnEachPage();
            changeTitleListener.onChangeTitle(value, title);
        }
        syncPdfOverlaysOnPage(position);
        addCustomMenuItems(position);
        setKeyboardType(position);
    }

    /**
     * Clears and rebuilds menu items from the page's views. For PDF-capable controls one toggle
     * item switches to the other mode and rebuilds the menu, so the icon follows the mode.
     */
    private void addCustomMenuItems(final int pageNumber) {
        if (appMenuProvider != null) {
            appMenuProvider.clearAllCustomMenuItems();
            final List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNumber);
            List<CustomMenuItem> customMenuItems = new ArrayList<>();
            for (SView view : viewsOnPage) {
                if (view instanceof WantToAppMenu) {
                    customMenuItems.addAll(((WantToAppMenu) view).getCustomMenuItem());
                }
            }
            if (!customMenuItems.isEmpty()) {
                appMenuProvider.addCustomMenuItems(customMenuItems);
            }
            if (NorranexPdfFormViewKt.canDisplayAsPdfForm(control)) {
                CustomMenuItem item = null;
                switch (pagerAdapter.getMode()) {
                    case FORM: {
                        item = new CustomMenuItem("PDF", new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.switchMode(FormMode.PDF);
                                addCustomMenuItems(pageNumber);
                            }
                        });
                        item.icon = getResources().getDrawable(R.drawable.ic_form_mode_pdf);
                        break;
                    }

                    case PDF: {
                        item = new CustomMenuItem("FORM", new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.switchMode(FormMode.FORM);
                                addCustomMenuItems(pageNumber);
                            }
                        });
                        item.icon = getResources().getDrawable(R.drawable.ic_form_mode_form);
                        break;
                    }
                }
                appMenuProvider.addCustomMenuItem(item);
            }
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns 0 before the pager exists.
     */
    public int getCurrentPage() {
        return viewPager != null ? viewPager.getCurrentPage() : 0;
    }

    /**
     * Uses the current page's title; a blank title, or a page index out of range, falls back to
     * the control's title.
     */
    public String getTitle() {
        final int currentPageNumber = getCurrentPage();
        final List<NorranexPage> pages = control.getPages();
        final String pageTitle = pages != null && currentPageNumber < pages.size() ? pages.get(currentPageNumber).getTitle() : "";
        return StringUtils.isBlank(pageTitle) ? getControl().getTitle() : pageTitle;
    }

    /**
     * Framed forms keep the window mode. A full-screen or framed advanced list, or a table input
     * with cell controls, on the page selects adjust-pan; otherwise adjust-resize.
     */
    private void setKeyboardType(int pageNumber) {
        Control control = getControl();
        if(control instanceof UniversalForm && ((UniversalForm) control).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
            return;
        }

        List<Control> controlsOnPage = null;
        List<NorranexPage> pages = getControl().getPages();
        if(pages != null && !pages.isEmpty()) {
            controlsOnPage = pages.get(pageNumber).getControls();
        }

        final int softInputMethod;
        boolean isAdjustPanMethod = false;
        if (controlsOnPage != null) {
            for (Control controlOnPage : controlsOnPage) {
                if (controlOnPage instanceof AdvancedList && (controlOnPage.getControlType() == ControlType.FRAME || controlOnPage.getControlType() == ControlType.FULL_SCREEN)
                        || (controlOnPage instanceof TableInput) && (((TableInput) controlOnPage).getCellControls() != null) ) {
                    isAdjustPanMethod = true;
                    break;
                }
            }
        }
        softInputMethod = isAdjustPanMethod ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        ((Activity) getContext()).getWindow().setSoftInputMode(softInputMethod);
    }


    public void setChangeTitleListener(OnChangeTitleListener changeTitleListener) {
        this.changeTitleListener = changeTitleListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Invalidation goes up to the parent when there is one; the outermost form refreshes its own
     * views.
     */
    @Override
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }

    private void notifyInvalidated(Object sender) {
        Timber.i("notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    /**
     * Only after pages exist. Values are rebuilt in order: form auto-fill, then initial snapshot
     * for a user reset, then defaults for the rest, with formulas disabled meanwhile. After
     * recalculation, views are rebound and refreshed.
     */
    public void reset(boolean byUser) {
        Timber.d("reset");
        if (!pageCreated) {
            return;
        }

        if (byUser) {
            Utils.hideKeyboard(getContext(), this);
        }

        setNeedRecalculate(false);
        formulasManager.setEnabled(false);
        clearFilters();
        clearServerFilteredControls();
        formValue.clearValues();
        formValue.addControlValues(formLevelAutoFillValues);
        // Initial values are applied after auto-fill, so for a user reset the snapshot overrides
        // auto-filled values.
        if (byUser && initialValues != null) {
            formValue.addControlValues(initialValues);
        }
        final List<SValue> values = createControlValues(
                datasourceItemForAutoFill,
                getControl().getPages(),
                formValue.getValues(),
                getType(),
                formValue.getMode());
        formValue.addControlValues(values);
        radioInputManager.updateValues();
        radioInputManager.updateGroupsValue();
        DataPreloadManager.updateValue(formValue);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this, this);
        formulasManager.recalculateAll(true, false, () -> {
            // Recalculation completes asynchronously, so the callback stops if the form was
            // destroyed meanwhile.
            if (isDestroyed) return;
            final List<SView> attachedViews = pagerAdapter.getAttachedViews();
            for (SView child : attachedViews) {
                if (child instanceof PdfViewer) {
                    ((PdfViewer) child).reset(byUser);
                } else {
                    String controlId = child.getControlId();
                    SValue value = formValue.getValueByControlId(controlId);
                    if (value != null) {
                        value.setEnabled(child.isViewEnabled());
                        value.setParentValue(formValue);
                        child.setValue(value);
                    }
                }
            }
            refreshViews();
            refreshFormLayout();
            setNeedRecalculate(true);
            recalculateFilledPercentage();
            loadInputHistory();
            syncPdfOverlays();
            hasUserInput = false;
        });
    }

    /**
     * Gives each history-enabled attached input its stored history again.
     */
    private void loadInputHistory() {
        final List<SView> attachedViews = pagerAdapter.getAttachedViews();
        for (SView view : attachedViews) {
            if (view instanceof HasInputHistory) {
                final HasInputHistory inputHistoryComponent = (HasInputHistory) view;
                if (inputHistoryComponent.isHistoryEnabled()) {
                    InputHistoryManager.setInputHistory(view.getControlId(), inputHistoryComponent);
                }
            }
        }
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    /**
     * Depth-first search for the form with this id; the matching form runs its after-submit
     * action. Returns false before the adapter exists.
     */
    public boolean notifySubmitSuccessfullyFinished(String controlId) {
        if (pagerAdapter == null) {
            return false;
        } else if (getControlId().equals(controlId)) {
            doAfterFormSubmit();
            return true;
        }
        final List<SView> attachedViews = pagerAdapter.getAttachedViews();
        for (SView view : attachedViews) {
            if (view instanceof FormView) {
                final FormView childForm = (FormView) view;
                if (childForm.notifySubmitSuccessfullyFinished(controlId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Children are notified first, then this form recalculates submission formulas if it has any.
     */
    public void notifyUnfinishedSubmissionsChanged() {
        if(pagerAdapter == null) {
            return;
        }
        final List<SView> attachedViews = pagerAdapter.getAttachedViews();
        for (SView view : attachedViews) {
            if (view instanceof FormView) {
                final FormView childForm = (FormView) view;
                childForm.notifyUnfinishedSubmissionsChanged();
            }
        }

        if (formulasManager != null && formulasManager.containsSubmissions()) {
            formulasManager.recalculateAllSubmissions();
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * Returns an empty State before pages exist or after destroy. Lazy views are flushed for the
     * current page, but the state is returned without waiting for that to finish.
     */
    @Override
    public State getState() {
        final State formState = new State();
        if (!pageCreated || isDestroyed) {
            return formState;
        }
        formState.hasUserInput = hasUserInput();
        formState.formBehaviourConfig = getBehaviourConfig();
        formState.parentControlId = parentControlId;
        formState.formViewType = type;
        formState.currentPageNumber = viewPager.getCurrentPage();
        final FormLayout pageView = viewPager.getPageView(formState.currentPageNumber);
        if (pageView != null) {
            int formScrollY = pageView.getFormScrollY();
            Timber.d("saveState scrollY: %s", formScrollY);
            formState.scrollY = formScrollY;
        }
        final List<SView> attachedViews = pagerAdapter.getAttachedViews();
        for (SView view : attachedViews) {
            if (view instanceof HasSerializableState) {
                formState.nestedViewState.put(view.getControlId(), ((HasSerializableState) view).getState());
            }
        }
        final int pageNumber = formState.currentPageNumber;
        final List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNumber);
        LazyViewsProcessor.process(viewsOnPage, formValue, new Runnable() {
            @Override
            public void run() {
                Timber.i("Form saveState. LazyViews processing finished");
            }
        });
        return formState;
    }

    public FormBehaviourConfig getBehaviourConfig() {
        return behaviourConfig;
    }

    public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
        this.behaviourConfig = behaviourConfig;
    }

    /**
     * Must be called before pages are created: page number and scroll are applied when the pager
     * and page are built, and child states are queued for after creation. Anything other than a
     * State is ignored.
     */
    @Override
    public void loadState(Serializable outState) {
        if (!(outState instanceof State)) {
            return;
        }
        State formState = (State) outState;
        hasUserInput = formState.hasUserInput;
        parentControlId = formState.parentControlId;
        type = formState.formViewType;
        behaviourConfig = formState.formBehaviourConfig;
        initPageNumber = formState.currentPageNumber;
        initScrollY = formState.scrollY;
        final HashMap<String, Serializable> nestedViewState = formState.nestedViewState;
        LoadStateTask runnable = new LoadStateTask(nestedViewState);
        afterPageCreatedTasks.add(runnable);
    }

    /**
     * Applies a result returned from a sub-screen according to its navigation action. Changed
     * values are collected by control id, then bound to their views and used to start dependent
     * recalculation.
     */
    public void onFormResult(FormResult result) {
        final NavigationAction action = result.resultNavigationAction;
        final SFormValue resultValue = result.resultValue;
        Map<String, SValue> updatedControlIds = new HashMap<>();
        if (action == NavigationAction.ENTER_TABLE_ADD_FORM
                || action == NavigationAction.ENTER_TABLE_EDIT_FORM) {
            if (result.tableId == null || result.position == null) {
                Timber.e("Empty arguments from table");
            } else {
                String tableControlId = result.tableId;
                final int position = result.position;
                final STableValueBase tableValue = (STableValueBase) formValue.getValueByControlId(tableControlId, true);
                if (tableValue != null) {
                    result.resultValue.setParentValue(formValue);
                    // Position -1 appends a new row; any other position replaces the row there.
                    if (position == -1) {
                        tableValue.add(result.resultValue);
                    } else {
                        tableValue.set(position, result.resultValue);
                    }
                    updatedControlIds.put(tableControlId, tableValue);
                }
            }
        } else if (action == NavigationAction.ENTER_TABLE_SELECTION) {
            if (resultValue.getValues().size() != 1 || !(resultValue.getValues().get(0) instanceof STableSelectionValue)) {
                Timber.e("Invalid value for table selectiobn result");
            } else {
                final STableSelectionValue tableSelectionValue = (STableSelectionValue) resultValue.getValues().get(0);
                final TableSelectionControl selectionControl = (TableSelectionControl) NorranexApplication.getConfig().getControlById(tableSelectionValue.getControlId());
                List<SFormValue> rows = tableSelectionValue.getRows();
                // Data mapping: one row copies its values into controls the form already has, zero
                // rows empties every mapped input, and more rows only store the selection on the
                // button value.
                if (selectionControl.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING) {
                    SValue btnValue = formValue.getValueByControlId(result.parentControlId);
                    if (btnValue instanceof STableSelectionButtonValue) {
                        ((STableSelectionButtonValue) btnValue).setTableSelectionValue(tableSelectionValue);
                    }
                    if (rows.size() == 1) {
                        for (SValue value : rows.get(0).getValues()) {
                            final String inputFieldControlId = value.getControlId();
                            boolean containsValueForControl = formValue.containsValueForControl(inputFieldControlId);
                            if (containsValueForControl) {
                                formValue.addControlValue(value);
                                updatedControlIds.put(inputFieldControlId, value);
                            }
                        }
                    } else if (rows.size() == 0) {
                        for (TableSelectionDataMapping field : selectionControl.getFields()) {
                            final SValue value = formValue.getValueByControlId(field.getInputFieldId());
                            if (value != null) {
                                value.setTextValue("");
                                value.setEmpty(true);
                                updatedControlIds.put(field.getInputFieldId(), value);
                            }
                        }
                    }
                } else {
                    // Otherwise rows from an earlier selection are dropped and each selected row
                    // is rebuilt from an empty row template plus the selected values, then the
                    // table is recalculated.
                    final String tableControlId = selectionControl.getTableInputId();
                    final STableInputValue tableInputValue = (STableInputValue) formValue.getValueByControlId(tableControlId);
                    if (tableInputValue != null) {
                        final AbstractTableInput table = (AbstractTableInput) NorranexApplication.getConfig().getControlById(tableControlId);
                        tableInputValue.clearRowsFromTableSelection();
                        List<Integer> hashCodes = tableSelectionValue.getItemsHashCodes();
                        SFormValue emptyTableRow = new SFormValue(tableControlId);
                        for (Control control : table.getControls()) {
                            if (control instanceof FormInput) {
                                emptyTableRow.addControlValue(SValueFactory.createControlValue(control, null));
                            }
                        }

                        for (int i = 0; i < rows.size(); i++) {
                            SFormValue row = emptyTableRow.clone(tableControlId);
                            for (SValue resultValueFields : rows.get(i).getValues()) {
                                row.addControlValue(resultValueFields);
                            }
                            final DatasourceItem datasourceItem = rows.get(i).getDatasourceItem();
                            if (datasourceItem != null) {
                                row.setDatasourceItem(datasourceItem.copy());
                                row.getDatasourceItem().setDataSourceId(table.getDataSourceId());
                            }
                            tableInputValue.addRowFromTableSelection(row, hashCodes.get(i));
                        }
                        TableUtils.fullRecalculateTableRows(tableInputValue, table);
                        updatedControlIds.put(tableControlId, tableInputValue);
                    } else {
                        Timber.e("cannot find table value for table selection");
                    }
                }

            }
        } else if (action == NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
            // The edited PDF value is cloned under the parent id and copied into a new document
            // value with its form fields, replacing the old value.
            final String controlId = result.parentControlId;
            final String parentControlId = result.parentControlId;
            if (controlId == null || StringUtils.isEmpty(controlId)) {
                Timber.e("Empty arguments from pdf editor");
            } else if (StringUtils.isNotEmpty(controlId)) {
                final SPdfFormValue pdfFormValue = ((SPdfFormValue) resultValue.getValues().get(0)).clone(parentControlId);
                final SPdfDocumentValue value = new SPdfDocumentValue(parentControlId);
                pdfFormValue.copyTo(value);
                value.setPdfFormFields(pdfFormValue.getPdfFormFields());
                formValue.addControlValue(value);
                updatedControlIds.put(parentControlId, value);
            }
        } else if (action == NavigationAction.SELECT_ADDRESS_FROM_LIST
                || action == NavigationAction.SELECT_CREDIT_CARD_FROM_LIST) {
            final String sourceControlId = result.tableId;
            if (sourceControlId == null) {
                Timber.e("Empty arguments from input with list");
            } else if (resultValue.getValues().size() != 1) {
                Timber.e("Invalid value for list selection result");
            } else {
                SValue selectedValue = resultValue.getValues().get(0);
                SValue addressValue = formValue.getValueByControlId(sourceControlId);
                if (addressValue != null && selectedValue != null) {
                    if (action == NavigationAction.SELECT_ADDRESS_FROM_LIST) {
                        ((SAddressInputValue) addressValue).setAddress(((SAddressInputValue) selectedValue).getAddress());
                    } else {
                        ((SCardInputValue) addressValue).setCreditCard(((SCardInputValue) selectedValue).getCreditCard());
                    }
                    updatedControlIds.put(sourceControlId, addressValue);
                }
            }
        } else if (action == NavigationAction.ADD_CREDIT_CARD_FORM) {
            if (result.tableId == null) {
                Timber.e("Empty arguments from card input");
            } else {
                final String cardInputControlId = result.tableId;
                final SCardInputValue cardInputValue = (SCardInputValue) formValue.getValueByControlId(cardInputControlId);
                if (cardInputValue != null) {
                    final SCardInputValue.CreditCard card = new SCardInputValue.CreditCard();
                    final CardInput cardInputControl = (CardInput) NorranexApplication.getConfig().getControlById(cardInputControlId);
                    for (SValue value : resultValue.getValues()) {
                        if (value.getControlId().equals(cardInputControl.getCardNumberCtrlId())) {
                            card.setNumber(value.getTextValue());
                        } else if (value.getControlId().equals(cardInputControl.getExpMonthCtrlId())) {
                            card.setExpMonth(value.getTextValue());
                        } else if (value.getControlId().equals(cardInputControl.getExpYearCtrlId())) {
                            card.setExpYear(value.getTextValue());
                        } else if (value.getControlId().equals(cardInputControl.getCvcCtrlId())) {
                            card.setCvc(value.getTextValue());
                        } else if (value.getControlId().equals(cardInputControl.getCardholderNameCtrlId())) {
                            card.setCardholderName(value.getTextValue());
                        } else if ((value instanceof SAddressInputValue) && !value.isEmpty()) {
                            SAddressInputValue.Address address = ((SAddressInputValue) value).getAddress();
                            card.setAddressLine1(address.getLine1());
                            card.setAddressLine2(address.getLine2());
                            card.setAddressCity(address.getCity());
                            card.setAddressState(address.getState());
                            card.setAddressCountry(address.getCountry());
                            card.setAddressZip(address.getZip());
                        }
                        final CreditCardValidator validator = new CreditCardValidator();
                        card.setBrand(validator.getType(card.getNumber()));
                    }
                    cardInputValue.setCreditCard(card);
                    updatedControlIds.put(cardInputControlId, cardInputValue);
                }
            }
        }

        // When the result comes from a payment form that submits its parent and the parent is this
        // form, this form submits.
        if (resultValue != null) {
            String parentFormId = resultValue.getControlId();
            Control parentControl = NorranexApplication.getConfig().getControlById(parentFormId);
            if (parentControl instanceof PaymentControl
                    && ((PaymentControl) parentControl).isSubmitParentForm()
                    && resultValue.getParentControlId().equals(getControlId())) {
                formSubmit();
            }
        }

        if (!updatedControlIds.isEmpty()) {
            final List<SView> attachedViews = pagerAdapter.getAttachedViews();
            for (SView view : attachedViews) {
                String controlId = view.getControlId();
                if (updatedControlIds.containsKey(controlId)) {
                    SValue value = updatedControlIds.get(controlId);
                    value.setParentValue(formValue);
                    value.setDefault(false);
                    setNeedRecalculate(true);
                    view.setValue(value);
                }
            }
            // Dependent recalculation is tried first; when it returns false, every formula is
            // recalculated.
            if (!formulasManager.recalculateDependentCalc(updatedControlIds.keySet())) {
                formulasManager.recalculateAll();
            }
            radioInputManager.updateValues();
            onUserInput();
        }
    }

    /**
     * Queues submit, result processing and initial-state capture, in that order, to run after
     * pages are created.
     */
    public void performBehaviour() {
        if (behaviourConfig == null) {
            return;
        }

        if (behaviourConfig.needSubmitAfterLoad) {
            FormSubmitTask runnable = new FormSubmitTask();
            afterPageCreatedTasks.add(runnable);
        }

        if (behaviourConfig.needProcessResult) {
            FormResultTask task = new FormResultTask();
            afterPageCreatedTasks.add(task);
        }

        if (behaviourConfig.needSaveInitialState) {
            SaveInitialStateTask runnable = new SaveInitialStateTask();
            afterPageCreatedTasks.add(runnable);
        }
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    /**
     * Unlike getAllControls, containers themselves are left out and only form inputs are
     * collected.
     */
    private List<FormInput> getAllFormInputs() {
        return getAllFormInputs(pagerAdapter.getAllPage());
    }

    private List<FormInput> getAllFormInputs(List<NorranexPage> pages) {
        List<FormInput> allControls = new ArrayList<>();
        for (NorranexPage page : pages) {
            for (Control control : page.getControls()) {
                if (control instanceof ContainerControl) {
                    allControls.addAll(getAllFormInputs(control.getPages()));
                } else if (control instanceof FormInput) {
                    allControls.add((FormInput) control);
                }
            }
        }
        return allControls;
    }

    /**
     * The gate is forced on while results are delivered and then restored. Nested forms receive
     * all results through their own sendActivityResults.
     */
    private void applyActivityResults(final Collection<SBundle> values) {
        final boolean canReceive = wantReceive();
        setNeedRecalculate(true);
        Timber.d("logging sendActivityResults()");
        for (SView item : pagerAdapter.getAttachedViews()) {
            if (item instanceof FormView) {
                ((FormView) item).sendActivityResults(values);
            } else {
                for (SBundle value : values) {
                    if (item instanceof WaitActivityResult) {
                        final WaitActivityResult waitResultView = (WaitActivityResult) item;
                        prepareWaitActivity(item);
                        waitResultView.onActivityResult(value);
                    }
                }
            }

        }
        setNeedRecalculate(canReceive);
    }

    /**
     * A contact selector gets the attached views so it can fill other controls.
     */
    private void prepareWaitActivity(SView view) {
        if (view instanceof SSelectContactView) {
            ((SSelectContactView) view).setViews(pagerAdapter.getAttachedViews());
        }
    }

    /**
     * Validates every form input on the adapter's pages against formValue; status 0 means valid.
     */
    public ValidationResult formValidate() {
        final FormValidator formValidator = new FormValidator();
        return formValidator.validateForm(getAllFormInputs(), formValue);

    }

    /**
     * Navigates to the failing control, or to the failing page when no id is given. With a message
     * this happens after OK; without one it is posted.
     */
    private void showValidationError(final ValidationResult validationResult) {
        if (validationResult.getStatus() != 0) {
            final Runnable navigateToMistake = new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.isNotEmpty(validationResult.getControlId())) {
                        navigateToControl(validationResult.getControlId());
                    } else {
                        viewPager.setCurrentPage(validationResult.getPage());
                    }
                }
            };
            if (validationResult.getMessage() != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder
                        .setMessage(Utils.getLocalString(validationResult.getMessage()))
                        .setCancelable(false)
                        .setPositiveButton(Utils.getLocalString("okButton"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        navigateToMistake.run();
                                    }
                                });
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            } else {
                handler.post(navigateToMistake);
            }
        }
    }

    /**
     * Empty, non-default values replace the current ones; controls the factory returns null for
     * are skipped.
     */
    private void createEmptyValues(List<Control> controls) {
        for (Control control : controls) {
            final SValue value = SValueFactory.createControlValue(control, null);
            if (value != null) {
                value.setEmpty(true);
                value.setDefault(false);
                formValue.addControlValue(value);
            }
        }
    }

    /**
     * True when any action type is submitLogin or submitSignUp.
     */
    private boolean isLoginOrSignUpAction(Control control) {
        if (control instanceof UniversalForm) {
            List<FormAction> actions = ((UniversalForm) control).getActions();
            for (FormAction action : actions) {
                if ("submitLogin".equals(action.getActionType())
                        || "submitSignUp".equals(action.getActionType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears input, stores history and removes the draft. Items-set inputs close by default; a
     * UniversalForm or PDF form decides close, reset or clear itself. Payment and list add/edit
     * forms return their value to the parent when closing; a reset or clear returns to the first
     * page.
     */
    private void doAfterFormSubmit() {
        hasUserInput = false;
        saveInputHistory();
        resetSavedData();
        boolean close = (control instanceof AbstractItemsSetInput),
                reset = false,
                clear = false;
        if ((control instanceof UniversalForm) || PdfFormControl.isPdfFormControl(control)) {
            UniversalForm form = (control instanceof UniversalForm) ? (UniversalForm) control :
                    PdfFormControl.getPdfControl(control);
            clear = (form.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLEAR);
            reset = (form.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.RESET);
            close = (form.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE);
        }

        if (close) {
            saveAndBack(control instanceof PaymentControl || control instanceof ListInputAddEditForm);
        } else if (reset) {
            reset(false);
        } else if (clear) {
            formClear(false);
        }

        if (reset || clear) {
            viewPager.setCurrentPage(0);
        }
    }

    /**
     * Adds each history-enabled input's non-empty, non-blank text to its history.
     */
    private void saveInputHistory() {
        final List<FormInput> textEntryInputs = getAllFormInputs();
        for (FormInput formInput : textEntryInputs) {
            if (!formInput.isSaveInputHistory()) {
                continue;
            }
            final String controlId = formInput.getControlId();
            final SValue value = formValue.getValueByControlId(controlId);
            if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
                InputHistoryManager.addToHistory(controlId, value.getTextValue());
            }
        }
    }

    @Override
    public void onUserInput() {
        hasUserInput = true;
    }

    public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
        this.appMenuProvider = appMenuProvider;
    }

    /**
     * Children are paused only when pages exist; listener registrations are always dropped.
     */
    @Override
    public void onPause() {
        if (!isDestroyed() && pageCreated) {
            for (SView item : pagerAdapter.getAttachedViews()) {
                if (item instanceof ActivityLifecycleListener) {
                    ((ActivityLifecycleListener) item).onPause();
                }
            }
        }
        DataSourceManager.getInstance().unregisterInvalidateListener(this);
        DataPreloadManager.getInstance().unregisterStateChangedListener(this);
    }

    /**
     * Registers again for datasource changes and preload state; children resume now or after pages
     * are created.
     */
    @Override
    public void onResume() {
        Runnable runnable = new ResumeTask();
        if (control != null) {
            initInvalidateWhenDataSourceChanged();
        }
        if (pageCreated) {
            runnable.run();
        } else {
            afterPageCreatedTasks.add(runnable);
        }
        updateAppInfo();
        DataPreloadManager.getInstance().registerStateChangedListener(this);
    }

    /**
     * Ignored during a submission. Otherwise reset is posted, so it runs on the main thread and is
     * dropped if setValue or destroy clears the handler first.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values) {
        if(formSubmissionInProgress) {
            return;
        }

        handler.post(() -> reset(false));
    }

    /**
     * Searches top-level controls of all pages; the last page containing the id wins, and an
     * unknown id goes to page 0. Scrolling is queued when that page has no views yet.
     */
    public void navigateToControl(final String controlIdToOpen) {
        int pageNumber = 0;
        final int pagesCount = pagerAdapter.getCount();
        for (int i = 0; i < pagesCount; ++i) {
            NorranexPage page = pagerAdapter.getPage(i);
            for (Control control : page.getControls()) {
                if (control.getControlId().equals(controlIdToOpen)) {
                    pageNumber = i;
                    break;
                }
            }
        }

        NavigateToViewTask runnable = new NavigateToViewTask(controlIdToOpen, pageNumber);
        if (pagerAdapter.getViewsOnPage(pageNumber).isEmpty()) {
            afterPageCreatedTasks.add(runnable);
        } else {
            runnable.run();
        }
        if (viewPager.getCurrentPage() != pageNumber) {
            viewPager.setCurrentPage(pageNumber);
        }
    }

    /**
     * Returns the first attached view with the id, or null.
     */
    private SView findViewByControlId(final String controlId) {
        final Optional<SView> firstMatch = FluentIterable.from(pagerAdapter.getAttachedViews()).firstMatch(new Predicate<SView>() {
            @Override
            public boolean apply(SView input) {
                return input != null && controlId.equals(input.getControlId());
            }
        });
        return firstMatch.isPresent() ? firstMatch.get() : null;
    }

    /**
     * A form is its own listener for children, so a parent listener is not stored.
     */
    @Override
    public void setSViewListener(SViewListener listener) {

    }

    /**
     * Children are told first while the adapter still exists, then the form is torn down.
     */
    @Override
    public void onDestroyView() {
        dispatchOnDestroyView();
        destroy();
    }

    private void dispatchOnDestroyView() {
        if (!pageCreated || isDestroyed()) {
            return;
        }
        for (SView item : pagerAdapter.getAttachedViews()) {
            if (item instanceof ViewLifecycleListener) {
                ((ViewLifecycleListener) item).onDestroyView();
            }
        }
    }

    public void setSubmitterFactory(SubmitterFactory submitterFactory) {
        this.submitterFactory = submitterFactory;
    }

    /**
     * Updates every offline-preload button's value with the downloaded flag and rebinds it.
     */
    @Override
    public void onOfflineStateChanged(boolean isDownloaded) {
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof SOfflineButtonProgressView) {
                final SOfflineButtonProgressView progressView = (SOfflineButtonProgressView) view;
                final SOfflineDataPreloadValue preloadValue = progressView.getValue();
                preloadValue.setChecked(isDownloaded);
                preloadValue.setEmpty(false);
                progressView.setValue(preloadValue);
            }
        }
    }

    /**
     * Same as above for the loading flag, so the button can show progress.
     */
    @Override
    public void onProgressStateChanged(boolean isLoading) {
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof SOfflineButtonProgressView) {
                final SOfflineButtonProgressView progressView = (SOfflineButtonProgressView) view;
                final SOfflineDataPreloadValue preloadValue = progressView.getValue();
                preloadValue.setLoadingInProgress(isLoading);
                preloadValue.setEmpty(false);
                progressView.setValue(preloadValue);
            }
        }
    }

    /**
     * For preview production modules the app info is updated on a background thread.
     */
    public void updateAppInfo() {
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule != null && appModule.isPreviewProductionModule()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    appModule.updateAppInfo();
                }
            }).start();
        }
    }

    public ControlValueFormulasManager getFormulasManager() {
        return formulasManager;
    }
}
