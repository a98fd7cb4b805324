/*
 * Shows a pull-to-refresh list of deal notifications, fetched from NewNorranexRequestor 50 at a
 * time. createView calls init, which inflates the layout, wires the adapter, the bottom-of-list
 * scroll listener, the retry button and the refresh gesture, then starts the first load. loadData
 * allows only one request at a time, picks a progress indicator by LoadType, and hands the result
 * to dataLoaded or error; these update the list, the empty/error view and currentPage. Tapping an
 * item marks an unread deal as read on the server when a user id is known, then pushes a form
 * holding that deal.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.NotificationsControl;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.MarkDealAsReadCommand;
import com.solrafen.norranex.ui.adapters.NotificationsAdapter;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SDealValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

/**
 * Implements canChildScrollUp so the swipe-to-refresh gesture only starts when the list is at its
 * top.
 */
public class SNotificationView extends SwipeRefreshLayout
        implements SwipeRefreshLayout.OnChildScrollUpCallback, NotificationsAdapter.ItemListener, SView<SValue> {


    /**
     * INITIAL shows the full-screen progress bar and replaces the list, RELOAD comes from the
     * swipe gesture and also replaces it, and NEXT_PAGE appends to it behind the adapter's footer
     * progress item.
     */
    enum LoadType {
        INITIAL, RELOAD, NEXT_PAGE
    }

    private RecyclerView recyclerView;
    private NotificationsAdapter adapter;
    private ContentLoadingProgressBar progressBar;
    private ViewGroup emptyLayout;
    private TextView emptyTextView;
    private String controlId;

    /**
     * Set before each request and cleared in both callbacks, so a second loadData call while one
     * is running is dropped.
     */
    private boolean isLoading = false;
    /**
     * -1 is treated as no user: unread dots are hidden and tapping an item sends no mark-as-read
     * command.
     */
    private int userId = -1;
    /**
     * Index of the last page that loaded successfully; -1 before any load and after a failed
     * initial load or reload, so the scroll check treats page 0 as not yet loaded.
     */
    private int currentPage = -1;
    public SNotificationView(Context context) {
        super(context);
    }

    /**
     * Must run once before the view is used; createView calls it straight after construction.
     */
    private void init(NotificationsControl listControl) {
        userId = NorranexApplication.getInstance().getUserInfo().getID();
        this.controlId = listControl.getControlId();
        LayoutInflater.from(getContext()).inflate(R.layout.notification_view_layout, this);
        recyclerView = findViewById(R.id.notification_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NotificationsAdapter();
        adapter.setShowDot(-1 != userId);
        adapter.setItemListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires only while scrolling down and once the list cannot scroll any further
                // down, i.e. at its bottom.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    // pages hold 50 items each
                    int page = (int) Math.floor(totalItemCount / 50.0);
                    // A short last page stops paging: after page 1 comes back with 20 items, 70
                    // items gives floor(1.4) = 1, which is not above currentPage 1, so no request
                    // is made.
                    if (page > currentPage) {
                        // Posted rather than called inline, so the footer progress item is added
                        // after this scroll callback returns.
                        new Handler().post(() -> loadData(LoadType.NEXT_PAGE, page));
                    }
                }
            }
        });
        progressBar = findViewById(R.id.content_progress_bar);
        emptyLayout = findViewById(R.id.empty_view);
        emptyTextView = findViewById(R.id.empty_text);
        Button retryButton = findViewById(R.id.retry_btn);
        // Retry restarts from page 0 as an initial load, with the full-screen progress bar.
        retryButton.setOnClickListener(v -> loadData(LoadType.INITIAL, 0));
        retryButton.setText("Retry");
        setOnRefreshListener(() -> loadData(LoadType.RELOAD, 0));
        setOnChildScrollUpCallback(this);
        loadData(LoadType.INITIAL, 0);
    }

    private void loadData(LoadType loadType, int page) {
        // For RELOAD the swipe spinner is already showing, so it must be stopped here or it would
        // keep spinning with no request behind it.
        if (isLoading) {
            if (loadType == LoadType.RELOAD) {
                setRefreshing(false);
            }
            return;
        }
        isLoading = true;
        switch (loadType) {
            case RELOAD: {
                progressBar.hide();
                adapter.hideProgressView();
            }
            break;
            case INITIAL: {
                emptyLayout.setVisibility(View.GONE);
                progressBar.show();
                adapter.hideProgressView();
            }
            break;
            case NEXT_PAGE: {
                progressBar.hide();
                adapter.showProgressView();
            }
            break;
            default:
                //nothing
        }
        // The requested page is captured by the callbacks, so currentPage only advances when that
        // page actually arrives.
        NewNorranexRequestor.getSharedInstance().getNotifications(page, new AsyncHandler<List<SDealValue>>() {
            @Override
            public void onSuccess(List<SDealValue> result) {
                dataLoaded(result, loadType);
                currentPage = page;
                isLoading = false;
            }

            @Override
            public void onError(Exception ex) {
                error(ex, loadType);
                isLoading = false;
            }
        });
    }

    /**
     * Initial and reload failures wipe the list, reset currentPage to -1 and show the error
     * message. A next-page failure only removes the footer, keeping the items and currentPage, so
     * scrolling to the bottom again retries the same page.
     */
    private void error(Exception e, LoadType loadType) {
        Timber.e(e);
        switch (loadType) {
            case RELOAD: {
                setRefreshing(false);
                currentPage = -1;
                adapter.clearItems();
                showMessage(true);
            }
            break;
            case INITIAL: {
                progressBar.hide();
                currentPage = -1;
                adapter.clearItems();
                showMessage(true);
            }
            break;
            case NEXT_PAGE: {
                adapter.hideProgressView();
            }
            break;
            default:
                //nothing
        }
    }

    /**
     * With error true it shows a fixed error text; otherwise it shows the localized "no offers"
     * text. In both cases the list and progress bar are hidden behind the empty layout.
     */
    private void showMessage(boolean error) {
        String message = error ? "Something went wrong." : Utils.getLocalString("offersNoneAvailableMessage", "No offers currently available.");
        emptyTextView.setText(message);
        recyclerView.setVisibility(View.GONE);
        progressBar.hide();
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(View itemView, int position, SDealValue currentItem) {
        // The mark-as-read command is sent only for unread items when a user id is known. It runs
        // on the io scheduler and is not awaited: success data or an error is only logged, and the
        // form push below happens straight away.
        if (currentItem.isUnread() && -1 != userId) {
            String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
            MarkDealAsReadCommand command = new MarkDealAsReadCommand.Builder(processorUrl)
                    .setDealId(currentItem.getId())
                    .setAppId(NorranexApplication.getConfig().getAppId())
                    .setUserId(userId)
                    .setDeviceId(Utils.getDeviceId())
                    .build();
            NorranexApiClient.getInstance()
                    .execute(command)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(successResponse -> Timber.d(successResponse.getData()), Timber::e);
        }
        // The tapped deal is tagged with a fixed control id before it is put into the new form
        // under this view's control id.
        currentItem.setControlId("notification-item");
        SFormValue sFormValue = new SFormValue(getControlId());
        sFormValue.addControlValue(currentItem);
        NorranexApplication.getFormManager().pushForm(sFormValue);
    }

    /**
     * INITIAL and RELOAD replace the items, so an empty or null result shows the empty message.
     * NEXT_PAGE appends only non-empty pages and never shows the empty message.
     */
    private void dataLoaded(List<SDealValue> data, LoadType loadType) {
        switch (loadType) {
            case RELOAD: {
                setRefreshing(false);
                adapter.clearItems();
                addItems(data);
            }
            break;
            case INITIAL: {
                progressBar.hide();
                adapter.clearItems();
                addItems(data);
            }
            break;
            case NEXT_PAGE: {
                adapter.hideProgressView();
                if (data != null && !data.isEmpty()) {
                    adapter.addItems(data);
                }
            }
            break;
            default:
                //nothing
        }
    }

    /**
     * The list is made visible again here because showMessage may have hidden it on an earlier
     * empty or failed load.
     */
    protected void addItems(List<SDealValue> data) {
        if (data == null || data.isEmpty()) {
            showMessage(false);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.addItems(data);
        }
    }

    public static SView createView(Context context, NotificationsControl listControl) {
        SNotificationView view = new SNotificationView(context);
        view.init(listControl);
        return view;
    }

    @Override
    public SValue getValue() {
        // The view has no value of its own; setValue and setSViewListener likewise do nothing.
        return null;
    }

    @Override
    public void setValue(SValue value) {
        //nothing
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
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
        //nothing
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean mustEnabled) {
        setEnabled(mustEnabled);
    }

    @Override
    public void setVisible(boolean mustVisible) {
        ViewUtils.setVisible(this, mustVisible);
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Returns true while the list can still scroll up, which blocks the refresh gesture until
        // the first item is at the top.
        return recyclerView.canScrollVertically(-1);
    }

}
