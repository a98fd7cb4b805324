/*
 * Shows the nearby categories for its control as a tappable list and turns a tapped category into
 * a new form. Call createView (or setControlId and setRequestor) before setValue, because setValue
 * starts the category request with the control id, the requestor and the app database id. The
 * success callback installs the adapter that onItemClick later reads from. The value stored by
 * setValue supplies the control id that names the pushed form. Visibility and the enabled state
 * are passed straight to the Android view.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Category;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.NearbyCategoryArrayAdapter;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SListCategoriesValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

import timber.log.Timber;

public class NearbyView extends ListView implements SView<SListCategoriesValue>, AdapterView.OnItemClickListener {

    protected String controlId;
    private NewNorranexRequestor requestor;
    /**
     * Kept by setValue; onItemClick reads its control id to name the form it pushes.
     */
    private SListCategoriesValue sValue;

    public NearbyView(Context context) {
        super(context);
        // The view listens to its own row taps, so onItemClick below handles every selection.
        setOnItemClickListener(this);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SListCategoriesValue getValue() {
        return sValue;
    }

    @Override
    public void setValue(SListCategoriesValue sValue) {
        // Stored before the request starts, so getValue works even if loading fails.
        this.sValue=sValue;
        try {
            // Any exception thrown while starting the request is logged and swallowed; the list
            // then keeps whatever adapter it had before.
            requestor.getNearbyCategories(controlId, NorranexApplication.getConfig().getAppDbId(), new BaseAsyncHandler<List<Category>>() {
                @Override
                public void onSuccess(List<Category> result) {
                    Toast.makeText(getContext(), result.size() + " categories loaded.", Toast.LENGTH_LONG).show();
                    // A new adapter replaces the previous one, so calling setValue again reloads
                    // the list rather than adding to it.
                    NearbyCategoryArrayAdapter arrayAdapter = new NearbyCategoryArrayAdapter(getContext(), result);
                    setAdapter(arrayAdapter);
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows exist only after onSuccess has installed the adapter, and the cast assumes that
        // adapter holds Category items.
        Category item = (Category) getAdapter().getItem(position);
        SValue sListValue = new SValue();
        // The category's query becomes the text of the "nearby-bisiness-list" control inside a
        // form named after this view's value. It is pushed with the NEAR_BY_CATEGORY_ENTER action.
        sListValue.setControlId("nearby-bisiness-list");
        sListValue.setTextValue(item.getQuery());
        SFormValue formValue = new SFormValue(getValue().getControlId());
        formValue.addControlValue(sListValue);
        NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.NEAR_BY_CATEGORY_ENTER);
    }

    /**
     * The control id comes from the button's config, and the requestor is set before any setValue
     * can use it.
     */
    public static SView createView(Context context, NearbyButton nearbyButtonControl, NewNorranexRequestor requestor) {
        NearbyView nearbyView = new NearbyView(context);
        nearbyView.setControlId(nearbyButtonControl.getControlId());
        nearbyView.setRequestor(requestor);
        return nearbyView;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }
}
