/*
 * Shows one nearby business and acts on it. setValue stores the value and draws its business
 * through showBusiness, which also hides the logo, description and buttons that lack data. When
 * the business has a non-blank google reference, the requestor fetches details, and showBusiness
 * draws again when they arrive. The call, directions and website buttons launch other apps through
 * one helper that turns a missing app into a toast. The reviews button pushes a review form for
 * the same business.
 */
package com.solrafen.norranex.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessValue;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * One business found nearby: its logo, name, address and description, with buttons that call it,
 * show the way to it, open its website and list its reviews. A business from the places search
 * gets its details (website, phone) when it is shown.
 */
public class NearbyItemView extends ScrollView implements SView<SBusinessValue> {

    /**
     * Set by createView from the configured "nearby-item" control.
     */
    private String controlId;
    /**
     * Must be set before setValue gets a business with a google reference, since setValue calls it
     * then.
     */
    private NewNorranexRequestor requestor;
    /**
     * The value last given to setValue; the button handlers read its business when tapped.
     */
    private SBusinessValue value;

    private final ImageView logoView;
    private final TextView nameView;
    private final TextView addressView;
    private final TextView descriptionView;
    private final SystemButton callButton;
    private final SystemButton directionsButton;
    private final SystemButton websiteButton;

    public NearbyItemView(Context context) {
        super(context);
        AppTheme theme = NorranexApplication.getAppTheme();
        // One 16 dp padding, converted to pixels, for all four sides.
        int padding = Utils.getPixelsFromDp(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // A ScrollView holds one child, so every part is added to this layout.
        addView(layout);

        logoView = new ImageView(context);
        // A fixed 96 dp square, so logos of any size take the same space.
        layout.addView(logoView, new LinearLayout.LayoutParams(Utils.getPixelsFromDp(context, 96), Utils.getPixelsFromDp(context, 96)));
        // Items appear top to bottom in the order they are added.
        nameView = addText(layout, theme.getForegroundColor(), 20);
        addressView = addText(layout, theme.getForegroundColor(), 14);
        descriptionView = addText(layout, theme.getForegroundColor(), 14);

        // Buttons start visible; showBusiness hides the ones the business has no data for.
        callButton = addButton(layout, Utils.getLocalString("callButton", "Call"));
        callButton.setOnClickListener(v -> call());
        directionsButton = addButton(layout, Utils.getLocalString("getDirectionsButton", "Get directions"));
        directionsButton.setOnClickListener(v -> showDirections());
        websiteButton = addButton(layout, Utils.getLocalString("websiteButton", "Website"));
        // The url is read at tap time from the stored value's business.
        websiteButton.setOnClickListener(v -> openUrl(value.getBusiness().getUrl()));
        SystemButton reviewsButton = addButton(layout, Utils.getLocalString("reviewsButton", "Reviews"));
        reviewsButton.setOnClickListener(v -> showReviews());
    }

    public static SView createView(Context context, NewNorranexRequestor requestor) {
        NearbyItemView view = new NearbyItemView(context);
        // Takes the id from the configured "nearby-item" control.
        view.setControlId(NorranexApplication.getConfig().getControlById("nearby-item").getControlId());
        view.setRequestor(requestor);
        return view;
    }

    private TextView addText(LinearLayout layout, int color, float size) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(color);
        textView.setTextSize(size);
        textView.setTypeface(StylingUtils.getAppTypeFace());
        layout.addView(textView);
        return textView;
    }

    private SystemButton addButton(LinearLayout layout, String title) {
        SystemButton button = new SystemButton(getContext());
        button.setText(title);
        layout.addView(button);
        return button;
    }

    @Override
    public SBusinessValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessValue value) {
        this.value = value;
        Business business = value.getBusiness();
        // With no business, the value is stored but the views keep whatever they showed before.
        if (business == null) {
            return;
        }
        showBusiness(business);
        if (StringUtils.isNotBlank(business.getGoogleReference())) {
            requestor.getBusinessDetailsFromGoogle(business, new BaseAsyncHandler<Business>() {
                @Override
                public void onSuccess(Business detailed) {
                    // Redraws from the fetched business; the stored value still holds the business
                    // it was given, and the buttons read from that.
                    showBusiness(detailed);
                }
            });
        }
    }

    private void showBusiness(Business business) {
        // Sets every field and every button's visibility, so a later call fully replaces what an
        // earlier one drew.
        nameView.setText(business.getName());
        Address address = getAddress(business);
        // An empty text when the business has no address.
        addressView.setText(address != null ? address.toString() : "");
        descriptionView.setText(business.getDescription());
        // isBlank also hides a description that is only whitespace.
        descriptionView.setVisibility(StringUtils.isBlank(business.getDescription()) ? GONE : VISIBLE);
        if (StringUtils.isNotBlank(business.getLogo())) {
            // Glide loads the logo into the view asynchronously.
            GlideApp.with(getContext()).load(business.getLogo()).into(logoView);
            logoView.setVisibility(VISIBLE);
        } else {
            logoView.setVisibility(GONE);
        }
        // Parses the JSON on each call to find out whether a phone exists.
        callButton.setVisibility(getPhoneNumber(business) != null ? VISIBLE : GONE);
        directionsButton.setVisibility(address != null ? VISIBLE : GONE);
        websiteButton.setVisibility(StringUtils.isNotBlank(business.getUrl()) ? VISIBLE : GONE);
    }

    private static Address getAddress(Business business) {
        // Only the first address is used; an empty list gives null, which hides the directions
        // button.
        return business.getAddresses().isEmpty() ? null : business.getAddresses().get(0);
    }

    /**
     * The business's first phone number; a business keeps its phones for its JSON form.
     */
    private static String getPhoneNumber(Business business) {
        // E.g. {"phones":[{"number":N}]} gives N; no "phones" key, an empty array, or a first
        // entry without "number" gives null.
        JsonArray phones = new JsonParser().parse(business.getJson()).getAsJsonObject().getAsJsonArray("phones");
        if (phones == null || phones.size() == 0) {
            return null;
        }
        JsonObject phone = phones.get(0).getAsJsonObject();
        return phone.has("number") ? phone.get("number").getAsString() : null;
    }

    private void call() {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getPhoneNumber(value.getBusiness()))));
    }

    private void showDirections() {
        Address address = getAddress(value.getBusiness());
        // The same "lat,lng" is used as the map point and in the query, with the URL-encoded name
        // in parentheses as its label, e.g. "geo:1.5,2.5?q=1.5,2.5(A%20B)".
        String position = address.getLatitude() + "," + address.getLongitude();
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(value.getBusiness().getName()) + ")")));
    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void startActivity(Intent intent) {
        try {
            // Goes through the view's context, so the activity starts from whatever context this
            // view was built with.
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
            Toast.makeText(getContext(), Utils.getLocalString("noAppToOpen", "No app can open it"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the review list of this business.
     */
    private void showReviews() {
        // The value is given control id "review-list" and wraps the same business, inside a form
        // value for "review-list-wrapper".
        SBusinessValue businessValue = new SBusinessValue();
        businessValue.setControlId("review-list");
        businessValue.setBusiness(value.getBusiness());
        SFormValue formValue = new SFormValue("review-list-wrapper");
        formValue.addControlValue(businessValue);
        NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.NEAR_BY_ITEM_ENTER);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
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
        // The ScrollView's own flag; setEnabled on it does not change the child buttons.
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

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }
}
