/*
 * Wraps a custom button with a progress indicator and switches it between an add state (POSITIVE)
 * and a remove state (NEGATIVE) for one datasource item. In REFERENCE favorites mode, refresh
 * looks the item up in the current user's favorites on an io thread. On the main thread it then
 * sets the state and remembers the matching favorites record key. While attached, the view listens
 * for invalidations of its control's data source and refreshes when an event concerns this item or
 * its favorites record. Subscriptions go into a composite that is cleared on detach. init resolves
 * the optional linked control whose title is used for the add state.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Button which wraps SCustomButtonView and allows to add an item to favorites and
 * remove it from favorites
 *
 */
public class SAddToFavoritesButtonView extends SViewProgressWrapper<SImageValue, SCustomButtonView<SImageValue, AddToFavoritesButton>, AddToFavoritesButton>
        implements DataSourceInvalidateListener, Refreshable, StatesSupporting {
    /**
     * Set to POSITIVE in init and afterwards changed only by setButtonState, which leaves it
     * untouched while the value is null.
     */
    private ButtonState buttonState;
    /**
     * Primary key of the matching favorites record, or empty when the item is not in favorites;
     * needToRefresh compares invalidated keys against it.
     */
    private String favoritesItemPrimaryKey = "";
    /**
     * Resolved in init; stays null when no linked control id is configured.
     */
    private Control linkedControl;
    /**
     * The record whose favorite status is shown; while it is null, refresh queries nothing.
     */
    private DatasourceItem datasourceItem;

    //cleared in onDetachedFromWindow
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public SAddToFavoritesButtonView(SCustomButtonView<SImageValue, AddToFavoritesButton> parentView, AddToFavoritesButton control) {
        super(parentView, control);
    }

    /**
     * The wrapper fills its parent, and the datasource item is attached only after construction,
     * before any refresh can use it.
     */
    public static SAddToFavoritesButtonView createView(Context context, AddToFavoritesButton sAddToFavoritesButton, DatasourceItem datasourceItem) {
        SAddToFavoritesButtonView v = new SAddToFavoritesButtonView(new SCustomButtonView<>(context, sAddToFavoritesButton), sAddToFavoritesButton);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setDatasourceItem(datasourceItem);
        return v;
    }

    @Override
    protected void init() {
        super.init();
        // A blank or null id leaves linkedControl null, so the add title then comes from this
        // button's own control.
        String linkedControlId = getControl().getLinkedControlId();
        if (StringUtils.isNotBlank(linkedControlId)) {
            linkedControl = NorranexApplication.getConfig().getControlById(linkedControlId);
        }
        buttonState = ButtonState.POSITIVE;
    }

    private Control getLinkedControl() {
        return linkedControl;
    }


    @Override
    public void refresh() {
        //check whether the record is in favorites already
        final AddToFavoritesButton addToFavoritesButton = getControl();
        // In other favorites modes, or without an item, nothing is queried and the current state
        // stays.
        if (addToFavoritesButton.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE && datasourceItem != null) {
            // Shown before the query starts; onComplete or onError hides it again.
            showLoadingIndicator(true);
            // Flowable.create turns the callback-based lookup into a stream. Because of
            // subscribeOn(io), the lookup starts off the main thread, and observeOn delivers
            // results on the main thread. Adding the subscriber to the composite lets detaching
            // cancel it.
            compositeDisposable.add(Flowable.create((FlowableEmitter<DataSourceSelectResult> emitter) ->
                    FavoritesUtils.requestFromFavorites(datasourceItem,
                            NorranexApplication.getInstance().getUserInfo().getID(),
                            addToFavoritesButton.getDataSourceId(), new AsyncHandler<DataSourceSelectResult>() {
                                @Override
                                public void onSuccess(DataSourceSelectResult result) {
                                    emitter.onNext(result);
                                    emitter.onComplete();
                                }

                                @Override
                                public void onError(Exception e) {
                                    emitter.onError(e);
                                    emitter.onComplete();
                                }
                            }), BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSubscriber<DataSourceSelectResult>() {

                        @Override
                        public void onNext(DataSourceSelectResult result) {
                            // Any match (total above zero) means the item is already a favorite,
                            // and the first record's key is kept. An unsuccessful result also
                            // resets the view to POSITIVE.
                            if (result.isSuccess()
                                    && result.getTotal() > 0) {
                                setButtonState(ButtonState.NEGATIVE);
                                favoritesItemPrimaryKey = result.getItems().get(0).getPrimaryKey();
                            } else {
                                setButtonState(ButtonState.POSITIVE);
                                favoritesItemPrimaryKey = StringUtils.EMPTY;
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            // On error the state and key stay as they were; only the indicator is
                            // hidden.
                            Timber.e(t);
                            showLoadingIndicator(false);
                        }

                        @Override
                        public void onComplete() {
                            showLoadingIndicator(false);
                        }
                    }));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is keyed by the control's data source id and undone with the same id in
        // onDetachedFromWindow.
        DataSourceManager.getInstance().registerInvalidateListener(this,
                getControl().getDataSourceId());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //unfinished task should be canceled
        compositeDisposable.clear();
        DataSourceManager.getInstance().unregisterInvalidateListener(this,
                getControl().getDataSourceId());
    }

    /**
     * With a null value it returns before storing the new state, so getButtonState keeps reporting
     * the old one.
     */
    public void setButtonState(ButtonState buttonState) {
        SImageValue sImageValue = getValue();
        if (sImageValue == null) {
            Timber.d("Value of AddToFavoritesButton is null");
            return;
        }
        this.buttonState = buttonState;
        AddToFavoritesButton control = getControl();
        String imagePath;
        String imageText;
        // NEGATIVE shows the remove image and title. POSITIVE shows the add image, with the linked
        // control's title when one exists.
        if (buttonState == ButtonState.NEGATIVE) {
            imagePath = control.getRemoveImageUrl();
            imageText = control.getRemoveTitle();
        } else {
            imagePath = control.getImageUrl();
            if (getLinkedControl() != null) {
                imageText = getLinkedControl().getTitle();
            } else {
                imageText = control.getTitle();
            }
        }
        // The same value object is updated and passed back through setValue so the wrapped button
        // redraws.
        sImageValue.setPath(imagePath);
        sImageValue.setTextValue(imageText);
        setValue(sImageValue);

        // When a linked label view exists, its text is kept in step with the button's text.
        SView linkedView = getLinkedLabel();
        if (linkedView != null) {
            SValue linkedValue = linkedView.getValue();
            linkedValue.setTextValue(imageText);
            linkedView.setValue(linkedValue);
        }
    }

    public ButtonState getButtonState() {
        return buttonState;
    }

    @Override
    public void onDataSourceInvalidated(final int dataSourceId, final Reason reason, List<String> recordsPrimaryKeys, Map<String, String> options) {
        final AddToFavoritesButton control = getControl();
        // All three must hold: the same data source, REFERENCE mode, and an event that concerns
        // this item.
        if (dataSourceId == control.getDataSourceId()
                && control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE
                && needToRefresh(reason, recordsPrimaryKeys, options)) {
            // refresh touches views, so an invalidation arriving off the main thread is posted to
            // this view's message queue.
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        SAddToFavoritesButtonView.this.refresh();
                    }
                });
            }
        }
    }

    //refresh when this item was added to favorites or its favorites record was affected
    private boolean needToRefresh(Reason reason, List<String> recordsPrimaryKeys, Map<String, String> options) {
        // Since && binds tighter than ||, this is true in two cases. One is a RECORD_ADDED event
        // whose referencePrimaryKey option equals this item's key, for example both "A". The other
        // is any event whose key list contains the current non-empty favorites record key.
        String datasourcePrimaryKey = (datasourceItem != null) ? datasourceItem.getPrimaryKey() : null;
        return reason == Reason.RECORD_ADDED
                && options != null
                && options.containsKey("referencePrimaryKey")
                && datasourcePrimaryKey != null
                && datasourcePrimaryKey.equals(options.get("referencePrimaryKey"))
                || StringUtils.isNotEmpty(favoritesItemPrimaryKey)
                && recordsPrimaryKeys.contains(favoritesItemPrimaryKey);
    }

    /**
     * Lets callers tie extra subscriptions to this view's lifetime, so they are disposed together
     * on detach.
     */
    public void addSubscription(Disposable subscription) {
        compositeDisposable.add(subscription);
    }
}
