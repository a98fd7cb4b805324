/*
 * Toggles a data row in or out of the user's favorites according to the button view's current
 * state. Adding builds a row name from the button's default name with item, device and user tags
 * replaced, and optionally lets the user edit it. It then builds the favorites row and inserts it
 * into the button's data source on an IO thread, reporting on the main thread through a subscriber
 * that holds the view weakly. Removing works only in reference mode and deletes by parent through
 * FavoritesUtils. Both paths show the view's loading indicator and register their subscriptions
 * with the view.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.formulas.tasks.FormulasHelper;
import com.solrafen.norranex.ui.view.SAddToFavoritesButtonView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.StatesSupporting;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.reactivestreams.Publisher;

import timber.log.Timber;

public class SAddToFavoritesClick implements Executor {
    private SFormValue formValue;
    private Context context;
    private Control button;
    private View parentView;
    private SAddToFavoritesButtonView currentView;

    public SAddToFavoritesClick(Context context, SAddToFavoritesButtonView currentButtonView, View parentCurrentView, Control c, SFormValue formValue) {
        this.context = context;
        this.button = c;
        this.formValue = formValue;
        this.parentView = parentCurrentView;
        this.currentView = currentButtonView;
    }

    @Override
    public void execute() {
        // Only POSITIVE (add) and NEGATIVE (remove) act; any other state makes a click do nothing.
        switch (currentView.getButtonState()) {
            case POSITIVE:
                addToFavorites();
                break;
            case NEGATIVE:
                removeFromFavorites();
                break;
        }
    }


    private void removeFromFavorites() {
        DatasourceItem item = formValue.getDatasourceItem();
        // A form value without a datasource item has nothing to remove, so the click is ignored.
        if (item == null) {
            return;
        }

        AddToFavoritesButton control = (AddToFavoritesButton) button;

        // Only reference-mode favorites can be removed from here; other modes return before the
        // loading indicator is shown.
        if (control.getFavoritesMode() != FavoritesUtils.FavoritesMode.REFERENCE) {
            return;
        }

        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        currentView.showLoadingIndicator(true);
        currentView.addSubscription(FavoritesUtils.removeFromFavoritesByParent(item, userId, control.getDataSourceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean deleted) {
                        // A successful delete flips the button back to POSITIVE so the next click
                        // adds again; a false result leaves the state as it was.
                        if (deleted) {
                            currentView.setButtonState(StatesSupporting.ButtonState.POSITIVE);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        currentView.showLoadingIndicator(false);
                    }

                    @Override
                    public void onComplete() {
                        currentView.showLoadingIndicator(false);
                    }
                }));
    }

    private void addToFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item == null) {
            return;
        }

        final AddToFavoritesButton control = (AddToFavoritesButton) button;
        // Tags are replaced from the inside out: data-source item tags first, then device tags,
        // then user tags, so each step works on the previous step's output.
        String nameRowValue = UserLoginInfo.replaceUserTags(Utils.replaceDeviceTags(FormulasHelper.replaceDataSourceItemTagsInString(control.getNameDefaultValue(), formValue.getDatasourceItem())),
                NorranexApplication.getInstance().getUserInfo());

        // When naming is allowed, the computed name only pre-fills the text box; OK with an empty
        // box adds nothing, and Cancel just closes the dialog.
        if (control.isAllowEnterName()) {
            AlertDialog.Builder textInputAlert = new AlertDialog.Builder(context);
            textInputAlert.setTitle("Enter name");
            final EditText input = new EditText(context);
            textInputAlert.setView(input);
            input.setText(nameRowValue);
            textInputAlert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (StringUtils.isEmpty(input.getText().toString())) return;

                    addToFavorites(item, control, input.getText().toString());
                }
            });
            textInputAlert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing...
                }
            });
            textInputAlert.show();

        } else {
            addToFavorites(item, control, nameRowValue);
        }
    }

    private void addToFavorites(final DatasourceItem item, final AddToFavoritesButton control, final String rowNameValue) {
        currentView.showLoadingIndicator(true);
        // Row values are built inside the Flowable so that getValues and the insert both run on
        // the IO scheduler rather than the UI thread.
        currentView.addSubscription(Flowable.create(
                new FlowableOnSubscribe<Map<String, String>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Map<String, String>> emitter) throws Exception {
                        final Map<String, String> rowValues = getValues(item, control, rowNameValue);
                        // Emitting is skipped if the subscription was disposed while the values
                        // were being built.
                        if (!emitter.isCancelled()) {
                            emitter.onNext(rowValues);
                            emitter.onComplete();
                        }
                    }
                }, BackpressureStrategy.BUFFER
        )
                .concatMap(new Function<Map<String, String>, Publisher<Boolean>>() {
                    @Override
                    public Publisher<Boolean> apply(Map<String, String> stringStringMap) throws Exception {
                        // The insert's success flag becomes the single Boolean passed to the
                        // result subscriber.
                        boolean isAdded = DataSourceManager.getInstance().add(
                                control.getDataSourceId(), stringStringMap).isSuccess();
                        return Flowable.just(isAdded);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(
                        new ResultSubscriber(currentView, FavoritesUtils.FavoritesMode.REFERENCE.equals(control.getFavoritesMode())))
        );
    }

    private Map<String, String> getValues(DatasourceItem item, AddToFavoritesButton control, String nameValue) {
        Map<String, String> values = new HashMap<>();
        values.put("favoritesRowName", nameValue);

        // The current user's id is read at insert time, not when the listener was built.
        values.put("norranex_userid", String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()));

        values.put("favoritesMode", control.getFavoritesMode().toString());
        values.put("parentDataSourceId", String.valueOf(item.getDataSourceId()));
        // Reference mode stores a pointer to the source row (its data source id and primary key)
        // plus a field mapping; other modes copy the field values themselves.
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            values.put("referencePrimaryKey", item.getPrimaryKey());

            // With a PARENT detail view, the element id is taken from the parent view, which must
            // be a FormView or an SView or the cast fails; a blank id is left out of the row.
            if (control.getDetailViewType() == FavoritesUtils.DetailViewType.PARENT) {
                String parentControlId;
                if (parentView instanceof FormView) {
                    parentControlId = ((FormView) parentView).getParentControlId();
                } else {
                    parentControlId = ((SView) parentView).getControlId();
                }

                if (StringUtils.isNotBlank(parentControlId)) {
                    values.put("referenceElementId", parentControlId);
                }
            }

            JsonObject referenceMappingJson = new JsonObject();

            // The mapping is stored as JSON from favorites field to parent field, e.g. title from
            // name and img from photo give {"title":"name","img":"photo"}; a repeated favorites
            // field keeps the last parent field.
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                referenceMappingJson.addProperty(mappingItem.favoritesFieldId, mappingItem.parentFieldId);
            }

            values.put("referenceMapping", referenceMappingJson.toString());
        } else {
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                String parentFieldId = mappingItem.parentFieldId;
                // Mappings without a parent field are skipped; a parent field absent from the raw
                // values puts null into the map.
                if (StringUtils.isEmpty(parentFieldId)) {
                    continue;
                }
                values.put(mappingItem.favoritesFieldId, item.getRawValues().get(parentFieldId));
            }
        }

        return values;
    }


    /**
     * Receives the single add result on the main thread; the weak reference lets a view that is
     * gone be collected, and results are then dropped.
     */
    private static class ResultSubscriber extends DisposableSubscriber<Boolean> {
        private final WeakReference<SAddToFavoritesButtonView> viewRef;
        /**
         * True only in reference mode, the one mode whose rows can later be removed here, so only
         * then does success switch the button to NEGATIVE.
         */
        private final boolean isReference;

        ResultSubscriber(SAddToFavoritesButtonView view, boolean isReference) {
            this.viewRef = new WeakReference<>(view);
            this.isReference = isReference;
        }

        @Override
        public void onError(Throwable t) {
            // On error the loading indicator is hidden and an error message is shown.
            Timber.e(t);
            SAddToFavoritesButtonView view = viewRef.get();
            if (view == null) return;

            view.showLoadingIndicator(false);
            Toast.makeText(view.getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete() {
            // ignore
        }

        @Override
        public void onNext(Boolean result) {
            SAddToFavoritesButtonView view = viewRef.get();
            if (view == null) return;

            view.showLoadingIndicator(false);

            // A false result from add shows the generic error toast and leaves the button state
            // unchanged.
            if (result) {
                Toast.makeText(view.getContext(), Utils.getLocalString("addToFavoritesSuccess", "Item was added on Favorites successfully"), Toast.LENGTH_LONG).show();

                if (isReference) {
                    view.setButtonState(StatesSupporting.ButtonState.NEGATIVE);
                }
            } else {
                Toast.makeText(view.getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
