/*
 * Hosts a list control backed by a data source inside a FrameLayout. init stacks a toolbar above a
 * frame that holds an empty-state message, with a subclass-supplied sub-view on top of it, and
 * then lays a hidden progress overlay over everything. The view is the passive side of an
 * AdvancedListPresenter: toolbar actions, cell callbacks and scroll changes are forwarded to the
 * presenter, which calls back with loading, data-loaded and item-change events that are passed on
 * to the adapter. init and setPresenter must both run before the view is attached, because
 * attachment reads the control and calls the presenter. Invalidations coming from the data source
 * manager, OAuth and the adapter end in either an outer listener or a reload, and onDestroyView
 * tears the pieces down in order.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.InvalidateListener;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.network.exceptions.AuthenticationTokenExpiredException;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.fragments.AdvancedSearchFragment;
import com.solrafen.norranex.ui.fragments.SortFragment;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SCanBeCleared;
import com.solrafen.norranex.ui.view.SSearchable;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.norranex.utils.ColorUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * SVALUE is the value type exposed through getValue and setValue; the class stores it without
 * reading or deriving it from the list.
 */
public abstract class SBaseListView<SVALUE extends SValue> extends FrameLayout
        implements DataSourceInvalidateListener,
        HasSerializableState, InvalidateListener, Refreshable,
        ViewLifecycleListener, SCanBeCleared, SSearchable,
        SView<SVALUE>, WaitActivityResult, AdvancedControlView,
        CellViewAdapter.Listener, IAdvancedListSubView.ScrollChangedListener,
        ToolbarView.ActionListener, ToolbarView.StateCallback {
    private AdvancedControl advancedControl;
    private AdvancedListPresenter presenter;
    /**
     * Held only for the SView contract; nothing in this class computes it from the list contents.
     */
    private SVALUE value;
    private DataSource dataSource;
    private DetailView detailView;
    /**
     * Set from the control in init but replaceable through setControlId; this is the id passed to
     * the search listener.
     */
    protected String controlId;
    private SearchListener searchListener;
    private InvalidateListener invalidateListener;
    private NewNorranexRequestor requestor;
    /**
     * Pixel offset of the first visible row, as last reported by the sub-view; getState saves it
     * next to the first visible position.
     */
    private int scrollCoordinateInFirstView;
    private ProgressBar refreshProgressBar;
    /**
     * Full-size overlay shown while data loads; it is added last, so it draws above the list.
     */
    private FrameLayout overlay;
    private ItemEditView itemEditView;
    /**
     * Scroll restores queued by loadState. They wait for the next onDataLoaded because scrolling
     * before the rows exist would have nothing to land on, and the list is emptied after each run
     * so a restore is applied once.
     */
    private List<Runnable> afterDataLoaded = new ArrayList<>();
    /**
     * Starts as the DUMMY listener rather than null; onDestroyView sets it to null, and
     * notifyValueChanged guards against that.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Either a ToolbarView or a NoToolbarView, chosen in getToolbarLayout, so once init has run,
     * callers use it without checking for null.
     */
    protected ToolbarViewWrapper toolbarView;
    /**
     * Bound to the looper of the thread that constructs the view; it is used to deliver data
     * source invalidations, and onDestroyView empties its queue.
     */
    private final Handler handler = new Handler();

    // keeps the select-all button state in sync with the adapter
    final RecyclerView.AdapterDataObserver selectAllObserver = new RecyclerView.AdapterDataObserver() {
        // A full data-set change may alter any row's checked state, so the presenter recomputes
        // the select-all button.
        @Override
        public void onChanged() {
            super.onChanged();
            presenter.syncSelectAllButtonState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            presenter.syncSelectAllButtonState();
        }
    };

    /**
     * The constructor builds no children; init must be called before the view is attached or used.
     */
    public SBaseListView(Context context) {
        super(context);
    }


    /**
     * Builds the hierarchy in a fixed order: toolbar, then a frame with the empty view, then the
     * sub-view from inflateSubView above it, and finally the overlay on top. getDataSourceById may
     * give null for an unknown id, and several isShow checks test dataSource for null for that
     * reason.
     */
    public void init(AdvancedControl advancedControl, final DetailView detailView, ItemEditView itemEditView) {
        this.advancedControl = advancedControl;
        this.detailView = detailView;
        this.itemEditView = itemEditView;
        int dsId = advancedControl.getDataSourceId();
        dataSource = NorranexApplication.getConfig().getDataSourceById(dsId);
        controlId = advancedControl.getControlId();

        LinearLayout parent = new LinearLayout(getContext());
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        View toolbarLayout = getToolbarLayout(layoutInflater);
        parent.addView(toolbarLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout listViewParent = new FrameLayout(getContext());
        // Added before the sub-view, so the sub-view inflated next lies above it in the frame's
        // drawing order.
        View emptyView = getEmptyView(layoutInflater);
        listViewParent.addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        inflateSubView(layoutInflater, listViewParent);

        // From here on, getSubView is called without a null check, so subclasses must create the
        // sub-view inside inflateSubView.
        getSubView().init();
        getSubView().setEmptyView(emptyView);
        getSubView().setScrollChangedListener(this);

        parent.addView(listViewParent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(parent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the list content so that, when it is visible, it covers the list and
        // receives touches first.
        overlay = inflateOverlay(layoutInflater);
        // The spinner lives inside the overlay layout; setProgressBarVisibility toggles only the
        // spinner, independent of the overlay's own visibility.
        refreshProgressBar = overlay.findViewById(R.id.refresh_progress_bar);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        requestor = new NewNorranexRequestor();

        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    @NonNull
    protected FrameLayout inflateOverlay(LayoutInflater layoutInflater) {
        FrameLayout res = (FrameLayout) layoutInflater.inflate(R.layout.progress_overlay, this, false);
        res.setFocusableInTouchMode(true); //To consume touch event of the screen with overlay
        res.setFocusable(false);
        res.setBackgroundColor(ColorUtils.adjustAlpha(NorranexApplication.getAppTheme().getBackgroundColor(), 0.33f));
        res.setVisibility(GONE);
        return res;
    }

    /**
     * Changes only the spinner; whether the overlay itself shows is set by showOverlay and
     * hideOverlay.
     */
    public void setProgressBarVisibility(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        refreshProgressBar.setVisibility(visibility);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    /**
     * Gallery controls get cells without a background; every other control gets backgrounds taken
     * from the app theme.
     */
    protected CellViewBackgroundProvider getCellViewBackgroundProvider() {
        if (advancedControl instanceof AdvancedGalleryControl) {
            return new CellViewNoBackgroundProvider();
        }

        AppTheme appTheme = NorranexApplication.getAppTheme();
        return new DefaultCellViewBackgroundProvider(appTheme);
    }

    /**
     * The text size comes from the config's initial text size, converted through the
     * NorranexContext resources, so the context must be a NorranexContext or the cast throws. The
     * minimum height equals that size in pixels, so the message is never shorter than one text
     * size. The background follows the control type: galleries are transparent, shopping carts use
     * the alternate list background, and others use the list background. The view starts GONE; the
     * sub-view's setEmptyView controls when it appears.
     */
    protected View getEmptyView(LayoutInflater inflater) {
        Config config = NorranexApplication.getConfig();
        AppTheme appTheme = NorranexApplication.getAppTheme();
        float textSize = ((NorranexContext) getContext()).getNorranexResources().getFontSize(config.getInitTextSize());
        TextView msgView = (TextView) inflater.inflate(R.layout.advanced_list_empty_view, null, false);
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        msgView.setMinHeight((int)textSize);
        msgView.setText(advancedControl.getEmptyDataMessage());
        msgView.setTextColor(appTheme.getListHeaderColor());
        msgView.setTypeface(StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana"));
        if (advancedControl instanceof AdvancedGalleryControl) {
            msgView.setBackgroundColor(Color.TRANSPARENT);
        } else if (advancedControl instanceof ShoppingCart) {
            msgView.setBackgroundColor(appTheme.getListAltBackgroundColor());
        } else {
            msgView.setBackgroundColor(appTheme.getListBackgroundColor());
        }
        msgView.setVisibility(GONE);
        return msgView;
    }

    /**
     * Subclasses must add their list sub-view to listViewParent here and make it reachable through
     * getSubView, because init uses it right after this call.
     */
    protected abstract void inflateSubView(LayoutInflater layoutInflater, ViewGroup listViewParent);

    /**
     * The header panel can be hidden only for gallery controls of type FRAME; every other control
     * gets a ToolbarView. Advanced search needs both the searchable flag and the button flag, and
     * sorting is offered only when the control is sortable and server sort options are not always
     * applied. When the panel is hidden, the inflated layout is still returned and added, but
     * nothing is bound to it.
     */
    protected View getToolbarLayout(LayoutInflater layoutInflater) {
        boolean showHeaderPanel = true;
        if (ControlType.FRAME.equals(advancedControl.getControlType()) && advancedControl instanceof AdvancedGalleryControl) {
            showHeaderPanel = advancedControl.isShowHeaderPanel();
        }
        LinearLayout toolbarLayout = (LinearLayout) layoutInflater.inflate(R.layout.list_toolbar, null, false);
        if (showHeaderPanel) {
            toolbarView = new ToolbarView(toolbarLayout, this, this,
                    advancedControl.isShowRefreshButton(),
                    advancedControl.isShowSimpleSearch(),
                    advancedControl.isSearchable() && advancedControl.isShowAdvancedSearchButton(),
                    advancedControl.isSortable() && !advancedControl.isAlwaysApplyServerSortOptions(),
                    getShareButtonCustomTitle(),
                    advancedControl.getControlId());
        } else {
            toolbarView = new NoToolbarView();
        }
        return toolbarLayout;
    }

    @Nullable
    protected String getShareButtonCustomTitle() {
        return StringUtils.isNotBlank(advancedControl.getEmailButtonTitle())
                ? advancedControl.getEmailButtonTitle()
                : Utils.getLocalString("shareButton", "Share");
    }

    @Override
    public void showPdf(File report) {
        if (report.exists()) {
            Uri path = FileUtils.convertUriForFileProvider(getContext(), report);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, FileUtils.getMimeType(getContext(), report));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            getContext().startActivity(intent);
        }
    }


    @Override
    public void showError(Throwable e) {
        showMessage(e.getMessage());
    }

    @Override
    public void showMessage(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Owner-change rights grant update even without update permission; a data source is required
     * as well.
     */
    private boolean allowUpdate() {
        return dataSource != null && (advancedControl.isUserHasUpdatePermission() || advancedControl.isAllowChangeToOwner());
    }

    /**
     * Same rule as allowUpdate, but for delete.
     */
    private boolean allowDelete() {
        return (advancedControl.isUserHasDeletePermission() || advancedControl.isAllowChangeToOwner());
    }

    public void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    public void hideOverlay() {
        overlay.setVisibility(GONE);
    }

    @Override
    public void setClickable(boolean isClickable) {
        if (getSubView() != null) {
            getSubView().setClickable(isClickable);
        }
    }

    /**
     * Returns 0 when there is no sub-view, and getState then saves that value.
     */
    public int getFirstVisiblePosition() {
        if (getSubView() != null) {
            return getSubView().getFirstVisiblePosition();
        }
        return 0;
    }

    /**
     * Negative positions are ignored; loadState already filters them out before queueing a
     * restore.
     */
    public void restoreScroll(final int pos, final int scrollCoordinate) {
        if (pos < 0) {
            return;
        }

        if (getSubView() != null) {
            getSubView().scrollToPosition(pos, scrollCoordinate);
        }
    }

    /**
     * Returns null when there is no sub-view or when the adapter is not a CellViewAdapterImpl (the
     * ClassCastException is logged). Many callers below dereference the result directly, so they
     * depend on initAdapter having run.
     */
    public CellViewAdapterImpl getAdapter() {
        CellViewAdapterImpl res = null;
        try {
            if (getSubView() != null) {
                res = (CellViewAdapterImpl) getSubView().getCellViewAdapter();
            }
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        return res;
    }

    /**
     * Makes this view the adapter's cell listener. Passing null first clears the listener on the
     * current adapter and then removes it; onDestroyView uses this path, which casts the current
     * adapter and so expects one to be installed.
     */
    public void setAdapter(CellViewAdapterImpl adapter) {
        if (adapter != null) {
            adapter.setListener(this);
        }
        IAdvancedListSubView subView = getSubView();
        if (subView != null) {
            if (adapter == null) {
                CellViewAdapterImpl oldAdapter = (CellViewAdapterImpl) subView.getCellViewAdapter();
                oldAdapter.setListener(null);
            }
            subView.setCellViewAdapter(adapter);
        }
    }

    /**
     * Can be null before inflateSubView runs; the helpers above check for that case.
     */
    protected abstract IAdvancedListSubView getSubView();

    @Override
    public void onItemClick(int position) {
        Timber.d("otItemClick");
        presenter.onItemClick(position);
    }

    @Override
    public void onSButtonClicked(int position, SFormValue sFormValue, SView sView) {
        Executor buttonsListener = new SButtonActionFactory()
                .setRequestor(requestor)
                .setButtons(advancedControl.getCellControls())
                .setFormValue(sFormValue)
                .setKey(Integer.toString(position))
                .setParentView(this)
                .getListener(sView);
        if (buttonsListener != null) {
            buttonsListener.execute();
        }
    }


    public AdvancedControl getAdvancedControl() {
        return advancedControl;
    }

    /**
     * Only FRAME controls whose sub-view can expand resize after a load; onDataLoaded and
     * showDataLoadingError request a new layout in that case.
     */
    public boolean needAdjustHeight() {
        return (advancedControl.getControlType() == ControlType.FRAME && getSubView() != null && getSubView().canExpand());
    }

    @Override
    public boolean onActivityResult(SBundle data) {

        return false;
    }

    @Override
    public void onItemDelete(int position) {
        presenter.deleteItem(position);
    }

    @Override
    public void onItemRemoved(int position) {
        getAdapter().notifyItemRemoved(position);
        if (getAdapter().getItemCount() > 0) {
            toolbarView.toolbarUpdate();
        } else {
            toolbarView.setMode(0);
        }
    }

    @Override
    public void clear() {
        presenter.clearItems();
    }

    @Override
    public void onItemEdit(int position) {
        presenter.editItem(position);
    }

    @Override
    public void onItemCheck(int position, boolean check) {
        presenter.onItemCheck(position, check);
    }

    /**
     * Runs OAuth for the list's data source. On success the view invalidates itself, so either the
     * outer listener is told or the list reloads; on failure the error message is shown as a
     * toast.
     */
    private void startOAuth() {
        OAuthHelper.startOAuth(Integer.valueOf(dataSource.getId()), null, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String handler) {
                SBaseListView.this.notifyInvalidated(SBaseListView.this);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(SBaseListView.this.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Tells the outer listener that this view was invalidated and does nothing when there is none;
     * the overload taking a sender falls back to refresh instead.
     */
    private void notifyInvalidated() {
        if (invalidateListener != null) {
            invalidateListener.invalidated(this);
        }
    }

    public void setInvalidateListener(InvalidateListener listener) {
        invalidateListener = listener;
    }

    @Override
    public void refresh() {
        presenter.loadData();
    }

    /**
     * Receives the control id and a search type; onSearchStarted in this class always passes an
     * empty type.
     */
    public interface SearchListener {
        void onSearchStarted(String controlId, String type);
    }

    @Override
    public void openEmailClient(File report, List<String> attaches) {
        UserLoginInfo userLoginInfo = NorranexApplication.getInstance().getUserInfo();
        String emailAddress = UserLoginInfo.replaceUserTags(advancedControl.getEmailAddress(), userLoginInfo);
        String subject = advancedControl.getSubject();
        String message = UserLoginInfo.replaceUserTags(advancedControl.getMessage(), userLoginInfo);

        File file = renameReportFile(report, advancedControl.getReportFileName());

        List<Uri> attachedFiles = Lists.newArrayList(FluentIterable.from(attaches).transform(new Function<String, Uri>() {
            @Override
            public Uri apply(String s) {
                Uri res = Uri.parse(s);
                String scheme = res.getScheme();
                if (StringUtils.isEmpty(scheme) || "file".equals(scheme)) {
                    if (StringUtils.isEmpty(scheme)) {
                        res = Uri.parse("file://" + res.getPath());
                    }
                    res = FileUtils.convertUriForFileProvider(getContext(), new File(res.getPath()));
                }
                return res;
            }
        }));

        Intent emailIntent;
        // With no attachments, a single ACTION_SEND carries only the report, typed by its MIME
        // type when one is known. Otherwise ACTION_SEND_MULTIPLE carries the attachments with the
        // report added as the last stream.
        if (attachedFiles.isEmpty()) {
            emailIntent = new Intent(Intent.ACTION_SEND);
            String mimeType = FileUtils.getMimeType(getContext(), file);
            if (StringUtils.isNotBlank(mimeType) && attaches.isEmpty()) {
                emailIntent.setType(mimeType);
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.convertUriForFileProvider(getContext(), file));
        } else {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("plain/text");
            attachedFiles.add(FileUtils.convertUriForFileProvider(getContext(), file));
            // The raw cast is needed because putParcelableArrayListExtra takes an ArrayList, and
            // Lists.newArrayList returns one.
            emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, (ArrayList) attachedFiles);
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        // The chooser lets the user pick which app sends the mail.
        getContext().startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Renames only when a non-blank name is given and the file exists, keeping the directory and
     * extension: the name "Monthly" with report.pdf gives Monthly.pdf next to it. If renameTo
     * fails, the original file is returned and used.
     */
    private File renameReportFile(File file, String fileName) {
        if (StringUtils.isNotBlank(fileName) && file != null && file.exists()) {
            fileName = fileName.replaceAll(" ", "\\ ");
            File newFile = new File(file.getParent(), fileName + "." + FileUtils.getFileExtension(file));
            if (file.renameTo(newFile)) {
                Timber.d("Report file renamed to:" + newFile.getPath());
                file = newFile;
            }
        }
        return file;
    }

    /**
     * The listener is null after onDestroyView and receives values only while wantReceive returns
     * true.
     */
    protected void notifyValueChanged(SVALUE newVal) {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(newVal);
        }
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void scrollChanged(int firstVisible, int offset, int lastVisible) {
        scrollCoordinateInFirstView = offset;

        fireScrollChanged(firstVisible, offset, lastVisible);
    }

    public SearchListener getSearchListener() {
        return searchListener;
    }

    @Override
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }

    /**
     * An outer listener takes precedence; only a list without one reloads itself.
     */
    private void notifyInvalidated(Object sender) {
        Timber.i("notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * Registered when share mode starts and removed when it closes, so select-all syncing runs
     * only during selection. RecyclerView throws if the same observer is registered twice or
     * unregistered when absent, so onShare and onCloseShare must alternate.
     */
    protected void registerSelectAllObserver() {
        getAdapter().registerAdapterDataObserver(selectAllObserver);
    }

    protected void unregisterSelectAllObserver() {
        getAdapter().unregisterAdapterDataObserver(selectAllObserver);
    }

    @Override
    public SVALUE getValue() {
        return value;
    }

    @Override
    public void setValue(SVALUE value) {
        this.value = value;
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
     * Snapshot written by getState and read by loadState; the fixed serialVersionUID keeps saved
     * instances readable across builds of this class.
     */
    static class ListState implements Serializable {
        private static final long serialVersionUID = 3930080172898979564L;
        int firstVisiblePosition;
        int scrollCoordinateInFirstView;
    }

    /**
     * The pixel offset is not passed on; the presenter receives only the visible range.
     */
    private void fireScrollChanged(final int firstVisible, final int offset, final int lastVisible) {
        presenter.onScrollChanged(firstVisible, lastVisible);
    }

    @Override
    public Serializable getState() {
        ListState res = new ListState();
        res.firstVisiblePosition = getFirstVisiblePosition();
        res.scrollCoordinateInFirstView = scrollCoordinateInFirstView;
        return res;
    }

    @Override
    public void loadState(Serializable parcelable) {
        if (parcelable instanceof ListState) {
            final int firstVisiblePosition = ((ListState) parcelable).firstVisiblePosition;
            final int scrollCoordinateInFirstView = ((ListState) parcelable).scrollCoordinateInFirstView;
            if (firstVisiblePosition >= 0) {
                afterDataLoaded.add(() -> restoreScroll(firstVisiblePosition, scrollCoordinateInFirstView));
            }
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DataSourceManager.getInstance().registerInvalidateListener(this, advancedControl.getDataSourceId());
        presenter.onAttachedToWindow();
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, final List<String> affectedRecordsPrimaryKeys, Map<String, String> passedData) {
        handler.post(() -> presenter.onDataSourceInvalidated(dataSourceId, reason, affectedRecordsPrimaryKeys));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.onDetachedFromWindow();
        DataSourceManager.getInstance().unregisterInvalidateListener(this, advancedControl.getDataSourceId());
    }

    /**
     * Must be set before attachment and before any toolbar or cell callback, because those call
     * the presenter without a null check.
     */
    public void setPresenter(AdvancedListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLoading() {
        showOverlay();

    }

    @Override
    public void onDataLoaded() {
        toolbarView.toolbarUpdate();
        for (Runnable runnable : afterDataLoaded) {
            post(runnable);
        }
        afterDataLoaded.clear();
        if (needAdjustHeight()) {
            requestLayout();
        }
    }

    @Override
    public void showDataLoadingError(Throwable e) {
        toolbarView.toolbarUpdate();

        String msg = null;
        if (e instanceof AuthenticationTokenExpiredException || e.getCause() instanceof AuthenticationTokenExpiredException) {
            startOAuth();
        } else if (e instanceof NorranexApiException) {
            msg = e.getMessage();
        } else {
            if (e.getMessage() != null) {
                msg = e.getMessage();
            } else if (!Utils.isConnected()) {
                msg = Utils.getLocalString("internetIsDisconnected");
            }
        }
        if (!StringUtils.isBlank(msg)) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
        if (needAdjustHeight()) {
            requestLayout();
        }
    }

    @Override
    public void onSearchStarted() {
        if (searchListener != null) {
            searchListener.onSearchStarted(controlId, "");
        }
    }

    @Override
    public void hideLoading() {
        hideOverlay();
    }

    @Override
    public void showItemLoadingIndicator() {
        getAdapter().showProgressView();
    }

    @Override
    public void hideItemLoadingIndicator() {
        getAdapter().removeProgressView();
    }

    @Override
    public void itemChanged(int position) {
        getAdapter().notifyItemChanged(position);
    }

    @Override
    public void itemRangeChanged(int position, int itemCount) {
        getAdapter().notifyItemRangeChanged(position, itemCount);
    }

    @Override
    public void dataInvalidated() {
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public DetailView getDetailView() {
        return detailView;
    }

    @Override
    public ToolbarViewWrapper getToolbar() {
        return toolbarView;
    }

    @Override
    public void initAdapter(CheckableDataProvider<DatasourceItem> checkableDataProvider, CellViewAdapter.EditPermissions editPermissions) {
        CellViewBackgroundProvider backgroundProvider = getCellViewBackgroundProvider();
        CellViewHolderFactory cellViewHolderFactory = getCellViewHolderFactory(backgroundProvider);

        CellViewAdapterImpl res = new CellViewAdapterImpl(getContext(), cellViewHolderFactory, checkableDataProvider);
        res.setInvalidateListener(this);
        res.setEditPermissions(editPermissions);
        setAdapter(res);
    }

    /**
     * Subclasses can swap the holder factory; by default the cells are built by an SViewFactory
     * that shares this view's requestor.
     */
    protected CellViewHolderFactory getCellViewHolderFactory(CellViewBackgroundProvider backgroundProvider) {
        return new CustomCellViewHolderFactory(getAdvancedControl(), new SViewFactory(getContext(), getRequestor()), backgroundProvider);
    }

    @Override
    public void setToolbarMode(int toolbarMode) {
        toolbarView.setMode(toolbarMode);
    }

    @Override
    public ItemEditView getEditView() {
        return itemEditView;
    }

    protected AdvancedListPresenter getPresenter() {
        return presenter;
    }

    protected NewNorranexRequestor getRequestor() {
        return requestor;
    }

    @Override
    public void onEdit() {
        boolean allowUpdate = isShowUpdate();
        boolean allowDelete = isShowDelete();
        CellViewState newState;
        if (allowUpdate && allowDelete) {
            newState = CellViewState.EDIT_AND_DELETE;
        } else if (allowUpdate) {
            newState = CellViewState.EDIT;
        } else if (allowDelete) {
            newState = CellViewState.DELETE;
        } else {
            newState = CellViewState.NONE;
        }
        getAdapter().setCellViewState(newState);
        toolbarView.setMode(2);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onAdd() {
        presenter.addItem();
    }

    @Override
    public void onShare() {
        presenter.enableShareMode();
        registerSelectAllObserver();
        getAdapter().setCellViewState(CellViewState.SELECTION);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onSend() {
        presenter.onShareClicked();
    }

    @Override
    public void showShareDialog(CharSequence[] items) {
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(Utils.getLocalString("shareOptionsTitle", "Share"))
                .setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String type = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);
                        presenter.share(type);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }

    @Override
    public void onCloseShare() {
        unregisterSelectAllObserver();
        getAdapter().setCellViewState(CellViewState.NONE);
        presenter.onCloseShare();
    }

    @Override
    public void onSelectAll(boolean checked) {
        selectAll(checked);
    }

    public void selectAll(boolean checked) {
        presenter.selectAll(checked);
    }

    @Override
    public void onSimpleSearch(String s) {
        presenter.search(s);
    }

    @Override
    public void onSort() {
        FragmentTransaction ft = ((Activity)getContext()).getFragmentManager().beginTransaction();
        SortFragment sortFragment = new SortFragment();
        sortFragment.setRefreshable(this);

        Bundle b = new Bundle();
        b.putString("advancedListId", advancedControl.getControlId());
        sortFragment.setArguments(b);

        sortFragment.show(ft, "dialog");
    }

    @Override
    public void onAdvancedSearch() {
        FragmentTransaction ft = ((Activity) getContext()).getFragmentManager().beginTransaction();
        AdvancedSearchFragment advancedSearchFragment = new AdvancedSearchFragment();
        advancedSearchFragment.setRefreshable(this);

        Bundle b = new Bundle();
        b.putString("guid", advancedControl.getControlId());
        advancedSearchFragment.setArguments(b);

        advancedSearchFragment.show(ft, "dialog");
    }

    @Override
    public void onCancel() {
        onCloseShare();
    }

    @Override
    public void onDone() {
        toolbarView.setMode(0);
        getAdapter().setCellViewState(CellViewState.NONE);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean isShowShare() {
        return advancedControl.isShowShareButton() &&
                dataSource != null &&
                getAdapter() != null &&
                getAdapter().getItemCount() > 0;
    }

    @Override
    public boolean isShowAdd() {
        return dataSource != null
                && (advancedControl.isUserHasAddPermission()
                && dataSource.getDataSourceActionsProvider().isHasAddCommand())
                & dataSource.getType() != DataSource.Type.FAVORITES;
    }

    @Override
    public boolean isShowEdit() {
        return dataSource != null &&
                getAdapter() != null &&
                getAdapter().getItemCount() > 0 &&
                (isShowUpdate() || isShowDelete());
    }

    /**
     * Update needs permission, or owner-change rights, plus an update command from the data
     * source's actions provider.
     */
    public boolean isShowUpdate() {
        return allowUpdate() && dataSource.getDataSourceActionsProvider().isHasUpdateCommand();
    }

    /**
     * Delete needs permission, or owner-change rights, plus a delete command from the data
     * source's actions provider.
     */
    public boolean isShowDelete() {
        return allowDelete() && dataSource.getDataSourceActionsProvider().isHasDeleteCommand();
    }

    @Override
    public boolean isShowSelectAll() {
        return getAdapter() != null && getAdapter().getItemCount() > 0;
    }

    @Override
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public void onDestroyView() {
        DataSourceManager.getInstance().unregisterInvalidateListener(this, advancedControl.getDataSourceId());
        handler.removeCallbacksAndMessages(null);
        searchListener = null;
        sViewListener = null;
        invalidateListener = null;
        presenter.onDestroy();
        setAdapter(null);
        if (requestor != null) {
            requestor.destroy();
            requestor = null;
        }
    }
}
