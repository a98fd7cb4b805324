/*
 * Compound view for choosing a payment card, with a header, a card number with a brand image, a
 * select button and a loading bar inflated from a layout. A CardInputPresenter owns the value. The
 * view registers itself with the presenter on construction, forwards select-button clicks to it,
 * and relays setValue to it before notifying the SViewListener. createView only creates the view
 * and sets its id; init must run before the setter methods, since it inflates the layout and
 * assigns the child views they use. The mode field records the card state but does not by itself
 * change what is shown.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCardInputValue;

public class SCardInputView extends LinearLayout implements View.OnClickListener, SCanBeCleared, SView<SCardInputValue> {

    @Override
    public void onClick(View view) {
        // Clicks on the select button are passed to the presenter's listInputClick.
        if (presenter != null) {
            presenter.listInputClick();
        }
    }

    public static enum CardViewMode {
        VALUE_LOADING,
        VALUE_SELECTED,
        NO_VALUE
    }

    private TextView headerTextView;
    private TextView cardNumberTextView;
    private ImageView cardBrandImageView;
    private SystemButton selectButton;
    private ProgressBar loadingProgressBar;
    private String controlId;

    /**
     * Starts in VALUE_LOADING; only setMode changes it.
     */
    private CardViewMode mode = CardViewMode.VALUE_LOADING;

    private SViewListener sViewListener = SViewListener.DUMMY;
    private CardInputPresenter presenter;

    public SCardInputView(Context context, CardInputPresenter presenter) {
        super(context);
        this.presenter = presenter;
        // The presenter receives this view immediately, so presenter must not be null.
        this.presenter.setView(this);
    }

    @Override
    public SCardInputValue getValue() {
        return presenter.getValue();
    }

    @Override
    public void setValue(SCardInputValue value) {
        // The listener is notified even when there is no presenter to hold the value.
        if (presenter != null) {
            presenter.setValue(value);
        }

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    public SCardInputView init(Control config) {

        // Inflating with attachToRoot true adds the layout's children directly into this
        // LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.card_input_layout, this, true);
        setOrientation(LinearLayout.VERTICAL);

        // The same cardinput_margin dimension, truncated to whole pixels, pads all four sides.
        setPadding(
                (int) getResources().getDimension(R.dimen.cardinput_margin),
                (int) getResources().getDimension(R.dimen.cardinput_margin),
                (int) getResources().getDimension(R.dimen.cardinput_margin),
                (int) getResources().getDimension(R.dimen.cardinput_margin)
        );

        headerTextView = findViewById(R.id.header_text);
        cardNumberTextView = findViewById(R.id.card_number_text);
        cardBrandImageView = findViewById(R.id.card_brand_image);
        loadingProgressBar = findViewById(R.id.loading_bar);

        RelativeLayout cardLayout = findViewById(R.id.card_layout);
        // The inner card area stays white, while the outer view's background color is dimmed by
        // setBackgroundColor.
        cardLayout.setBackgroundColor(getResources().getColor(android.R.color.white));

        selectButton = findViewById(R.id.select_card_btn);
        selectButton.setOnClickListener(this);

        // Apply theme
        Config appConfig = NorranexApplication.getConfig();
        String customFontName = config.getCustomFontName();
        String customFontStyleName = config.getCustomFontStyle();

        Typeface customFont = StylingUtils.getTypeFaceOneOf(customFontName);
        int customFontStyle = StylingUtils.getStyleByName(customFontStyleName);

        // Header and card number share one pixel size: the app's initial text size mapped through
        // the context's font size scaling.
        float defaultTextSize = ((NorranexContext) getContext())
                .getNorranexResources().getFontSize(appConfig.getInitTextSize());
        headerTextView.setTypeface(customFont, customFontStyle);
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);

        cardNumberTextView.setTypeface(customFont, customFontStyle);
        cardNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);

        return this;
    }

    public static SCardInputView createView(Context context, CardInput config, CardInputPresenter presenter) {
        SCardInputView view = new SCardInputView(context, presenter);
        view.setControlId(config.getControlId());
        view.setFocusable(false);
        return view;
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
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void clear() {
        // Clearing replaces the value with a fresh SCardInputValue for this control id, so the
        // listener is notified as with any other set.
        setValue(new SCardInputValue(controlId));
    }

    public SCardInputView setHeader(String header) {
        headerTextView.setText(header);
        return this;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Every background color is stored at 15 percent of its alpha.
        super.setBackgroundColor(adjustAlpha(color, 0.15f));
    }

    public int adjustAlpha(int color, float factor) {
        // Example: an opaque color (alpha 255) becomes round(255 * 0.15) = round(38.25) = 38,
        // while red, green and blue pass through unchanged.
        final int alpha = Math.round(Color.alpha(color) * factor);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public SCardInputView setSelectButtonName(String buttonName) {
        selectButton.setText(buttonName);
        return this;
    }

    public SCardInputView setCardNumber(String number) {
        cardNumberTextView.setText(number);
        return this;
    }

    public SCardInputView setCardBrand(String brand) {
        // Brand names must match exactly, case included. Any other string shows the unknown-card
        // image, and a null brand throws NullPointerException from the string switch.
        switch (brand) {
            case "American Express":
                cardBrandImageView.setImageResource(R.drawable.card_american_express);
                break;
            case "Visa":
                cardBrandImageView.setImageResource(R.drawable.card_visa);
                break;
            case "MasterCard":
                cardBrandImageView.setImageResource(R.drawable.card_mastercard);
                break;
            case "JCB":
                cardBrandImageView.setImageResource(R.drawable.card_jcb);
                break;
            case "Diners Club":
                cardBrandImageView.setImageResource(R.drawable.card_diners_club);
                break;
            case "Discover":
                cardBrandImageView.setImageResource(R.drawable.card_discover);
                break;
            default:
                cardBrandImageView.setImageResource(R.drawable.card_unknown);
        }
        return this;
    }

    public CardViewMode getMode() {
        return mode;
    }

    public SCardInputView setMode(CardViewMode mode) {
        this.mode = mode;
        return this;
    }

    public SCardInputView changeProgressbarVisibility(boolean isVisibility) {
        // true shows only the progress bar; false hides it and shows the card number, brand image
        // and select button.
        loadingProgressBar.setVisibility(isVisibility ? VISIBLE : GONE);
        cardNumberTextView.setVisibility(isVisibility ? GONE : VISIBLE);
        selectButton.setVisibility(isVisibility ? GONE : VISIBLE);
        cardBrandImageView.setVisibility(isVisibility ? GONE : VISIBLE);
        return this;
    }
}
