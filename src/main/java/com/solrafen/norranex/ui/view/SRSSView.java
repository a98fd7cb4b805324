/*
 * Downloads an RSS feed from the URL carried in the value's text, parses it off the main thread
 * and lists its items. setValue first notifies the listener and then calls loadData. loadData
 * disposes any request still running, runs the HTTP call and the parsing on the io scheduler, and
 * delivers the result on the main thread through RssSubscriber. The progress bar shows from
 * construction until the first result; an empty feed and a failed load both show the localized
 * error text. Tapping an item pushes a new form that shows either the item itself or its link in a
 * web view.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.imageloader.GlideRequests;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.rssfeeds.RSS;
import com.solrafen.norranex.rssfeeds.RssItem;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.adapters.RSSArrayAdapter;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SRSSItemValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SWebViewValue;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class SRSSView extends FrameLayout implements AbsListView.RecyclerListener, AdapterView.OnItemClickListener, SView<SValue> {

    private ListView listView;
    /**
     * onItemClick casts this to NorranexButton, so only that control type supports item taps.
     */
    private Control control;
    private String controlId;
    private RSSArrayAdapter adapter;
    private ContentLoadingProgressBar progressBar;
    private TextView emptyView;
    /**
     * The DUMMY listener lets setValue call the listener without a null check until a real one is
     * set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Holds the request that is currently running, so that a new load or a detach can cancel it.
     */
    private Disposable disposable;
    private SValue value;

    public SRSSView(Context context, Control control) {
        super(context);

        this.control = control;
        controlId = control.getControlId();
        LayoutInflater.from(getContext()).inflate(R.layout.rss_view_layout, this);
        listView = findViewById(R.id.rss_list);

        Config config = NorranexApplication.getConfig();
        // The context must implement NorranexContext to resolve the configured font size.
        NorranexContext norranexContext = (NorranexContext) context;
        float textSize = norranexContext.getNorranexResources().getFontSize(config.getInitTextSize());
        GlideRequests requests = GlideApp.with(context);
        adapter = new RSSArrayAdapter(getContext(), textSize, requests);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setRecyclerListener(this);

        progressBar = findViewById(R.id.content_progress_bar);
        // Only showListView and showEmptyView hide the bar, and a later loadData does not show it
        // again.
        progressBar.show();
        emptyView = findViewById(R.id.empty_text);
        // The same text serves for both an empty feed and a failed load.
        emptyView.setText(Utils.getLocalString("rssLoadingError"));
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // When the list recycles a row, the adapter clears that row's state before the row is
        // reused.
        adapter.clear(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RssItem rssItem = adapter.getItem(position);
        SValue sValue;
        String itemControlId;
        // An item with no link opens the item-detail control with the item itself; any other item
        // opens the web control with its link URL.
        if (rssItem.getLink().isEmpty()) {
            itemControlId = "rss-item-control";
            sValue = new SRSSItemValue();
            ((SRSSItemValue) sValue).setRssItem(rssItem);
        } else {
            itemControlId = "web-item";
            sValue = new SWebViewValue();
            ((SWebViewValue) sValue).setUrl(rssItem.getLink());
        }

        Config config = NorranexApplication.getConfig();
        ((NorranexButton) control).setControl(config.getControlById(itemControlId));
        sValue.setControlId(itemControlId);
        // The new form is keyed by this list's control id and holds only the single item value.
        SFormValue formValue = new SFormValue(controlId);
        formValue.addControlValue(sValue);
        NorranexApplication.getFormManager().pushForm(formValue);
    }

    private void addItems(RssItem[] rssItems) {
        adapter.clear();
        // A null or zero-length array shows the empty view instead of an empty list.
        if (rssItems != null && rssItems.length > 0) {
            adapter.addAll(rssItems);
            showListView();
        } else {
            showEmptyView();
        }
    }

    private void showListView() {
        listView.setVisibility(View.VISIBLE);
        progressBar.hide();
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        listView.setVisibility(View.GONE);
        progressBar.hide();
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // The listener hears about the new value before the feed download starts.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
        // The value's text is the feed URL.
        loadData(value.getTextValue());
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
    public void setSViewListener(SViewListener viewListener) {
        this.sViewListener = viewListener;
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

    private void loadData(final String url) {
        // Disposing the previous request keeps a slower, older response from replacing the newer
        // list.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        DisposableSingleObserver<RssItem[]> subscriber = new RssSubscriber(this);
        disposable = Single.<RssItem[]>create(emitter -> {
                    try {
                        Request request = new Request.Builder()
                                .get()
                                .url(url)
                                .build();

                        Response response = HttpClientFactory.createHttpClient().newCall(request).execute();

                        // The blocking call may finish after disposal, and in that case the
                        // response is dropped without emitting anything.
                        if (emitter.isDisposed()) return;

                        // A non-2xx status becomes an IOException, which RssSubscriber turns into
                        // the empty view.
                        if (!response.isSuccessful()) {
                            emitter.onError(new IOException("Unexpected code " + response));
                        } else {
                            RSS rss = new RSS();
                            rss.parse(response.body().byteStream());

                            RssItem[] items = rss.getChannel().getItems();

                            if (!emitter.isDisposed()) {
                                emitter.onSuccess(items);
                            }
                        }
                    } catch (Exception e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }
                }
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(subscriber);
    }

    /**
     * It is static and holds a weak reference, so a request still running does not keep a detached
     * view in memory; callbacks are skipped once the view has been collected.
     */
    static class RssSubscriber extends DisposableSingleObserver<RssItem[]> {
        private final WeakReference<SRSSView> viewRef;

        RssSubscriber(SRSSView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onSuccess(RssItem[] result) {
            SRSSView view = viewRef.get();
            if (view == null) {
                return;
            }
            view.addItems(result);
        }

        @Override
        public void onError(Throwable error) {
            Timber.e(error);

            SRSSView view = viewRef.get();
            if (view == null) {
                return;
            }

            view.showEmptyView();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a request still running so that it does not touch the view after it leaves the
        // window.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDetachedFromWindow();
    }
}
