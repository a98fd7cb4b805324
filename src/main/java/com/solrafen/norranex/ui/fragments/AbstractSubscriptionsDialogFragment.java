/*
 * Shows a title-less dialog saying the free trial is over, with buttons to dismiss, open
 * individual plans, dial a phone number or send an email. onViewCreated first reads the phone and
 * email from the fragment arguments and then fills in the texts and button backgrounds, hiding the
 * phone or email button when its argument is missing. onClick routes each button by view id. The
 * individual-plans action is an empty hook for subclasses, which can also replace the title and
 * the HTML subtitle.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.ui.drawable.SGradientDrawable;
import com.solrafen.norranex.utils.ColorUtils;
import com.solrafen.norranex.utils.Utils;

import timber.log.Timber;

public abstract class AbstractSubscriptionsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * A null phone or email hides its button, and a tap on it does nothing.
     */
    private String phone;
    private String email;
    private int primaryColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is built, so that the no-title style and the
        // theme take effect.
        setStyle(STYLE_NO_TITLE, R.style.CustomTheme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_dialog_company, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This must come before the visibility checks below, which read phone and email. Arguments
        // must have been set, because the method reads the Bundle without a null check.
        initControlIdFromBundle(getArguments());
        String title = getTitle();
        // Html.fromHtml turns the bold tags in the subtitle into spans, and LinkMovementMethod
        // below makes any link spans in that text respond to taps.
        Spanned subtitle = Html.fromHtml(getSubtitle());
        String callButton = Utils.getLocalString("inAppPurchaseCallButton", "Call");
        String emailButton = Utils.getLocalString("inAppPurchaseEmailButton", "Email");
        String cancelButton = Utils.getLocalString("inAppPurchaseOkButton", "No thanks");
        String okButton = Utils.getLocalString("inAppPurchaseIndividualButton", "Individual plans");

        ((TextView) view.findViewById(R.id.sub_title)).setText(title);
        TextView subTV = view.findViewById(R.id.sub_description);
        subTV.setText(subtitle);
        subTV.setMovementMethod(LinkMovementMethod.getInstance());
        AppCompatButton cancelBtn = (AppCompatButton) view.findViewById(R.id.sub_btn_cancel);
        cancelBtn.setText(cancelButton);
        cancelBtn.setOnClickListener(this);

        // The button colour is a fixed literal, which replaces the primaryColor just read from the
        // arguments.
        primaryColor = Color.parseColor("#75BA46");
        Drawable drawable = createDrawable(primaryColor);

        AppCompatButton okBtn = (AppCompatButton) view.findViewById(R.id.sub_btn_ok);
        okBtn.setText(okButton);
        okBtn.setSupportAllCaps(true);
        // Allows long localized labels to wrap over up to five lines instead of being cut off.
        okBtn.setMaxLines(5);
        // Each button gets its own instance from the shared constant state, so one
        // StateListDrawable is not attached to several views and each button tracks its own
        // pressed state.
        okBtn.setBackground(drawable.getConstantState().newDrawable());
        okBtn.setOnClickListener(this);

        AppCompatButton phoneBtn = (AppCompatButton) view.findViewById(R.id.sub_btn_phone);
        if (phone != null) {
            phoneBtn.setText(callButton);
            phoneBtn.setBackground(drawable.getConstantState().newDrawable());
            phoneBtn.setOnClickListener(this);
        } else {
            // GONE rather than INVISIBLE, so the missing button takes up no space in the layout.
            phoneBtn.setVisibility(View.GONE);
        }
        AppCompatButton emailBtn = (AppCompatButton) view.findViewById(R.id.sub_btn_email);
        if (email != null) {
            emailBtn.setText(emailButton);
            emailBtn.setBackground(drawable.getConstantState().newDrawable());
            emailBtn.setOnClickListener(this);
        } else {
            emailBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Missing keys give null strings, which hide those buttons, and a color of 0. Subclasses may
     * override this to read more arguments.
     */
    protected void initControlIdFromBundle(Bundle arguments) {
        phone = arguments.getString("phone");
        email = arguments.getString("email");
        primaryColor = arguments.getInt("primaryColor");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from views with any other id fall through and do nothing.
        switch (id) {
            case R.id.sub_btn_phone:
                call(phone);
                break;
            case R.id.sub_btn_email:
                sendEmail(email);
                break;
            case R.id.sub_btn_cancel:
                dismiss();
                break;
            case R.id.sub_btn_ok:
                openSubscriptions();
                break;
        }
    }

    /**
     * Empty by default, so the individual-plans button does nothing unless a subclass overrides
     * this.
     */
    protected void openSubscriptions() {
    }

    private void call(String phone) {
        if (phone == null) {
            return;
        }
        // ACTION_DIAL opens a dialer with the number filled in but does not place the call.
        // Without the resolveActivity check, starting an intent with no handler would throw
        // ActivityNotFoundException.
        Intent callIntentImplicit = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        if (callIntentImplicit.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(Intent.createChooser(callIntentImplicit, "Call"));
        } else {
            Timber.e("No applications to make a call found on device");
            Toast.makeText(getActivity(), "No applications to make a call found on device", Toast.LENGTH_LONG).show();
        }
        // The dialog closes whether or not a dialer was found.
        dismiss();
    }

    private void sendEmail(String email) {
        if (email == null) {
            return;
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects a String array of recipients, not a single String.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.setType("text/plain");
        // Unlike call, this shows no message when no mail app resolves, but the dialog still
        // closes.
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
        dismiss();
    }

    /**
     * StateListDrawable uses the first state that matches, so the pressed entry must come before
     * the wildcard, which matches every state. The pressed variant is the same colour passed
     * through ColorUtils.adjustAlpha with factor 0.5f.
     */
    protected static Drawable createDrawable(int color) {
        SGradientDrawable normalDrawable = new SGradientDrawable();
        normalDrawable.setColor(color);
        normalDrawable.setRoundSides(true);
        int pressedColor = ColorUtils.adjustAlpha(color, 0.5f);
        SGradientDrawable pressedDrawable = new SGradientDrawable();
        pressedDrawable.setColor(pressedColor);
        pressedDrawable.setRoundSides(true);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable);
        return stateListDrawable;
    }

    /**
     * Parsed as HTML by Html.fromHtml in onViewCreated, so markup tags are allowed here.
     */
    protected String getSubtitle() {
        return "You have reached free submission limit. For <b>single user</b> subscription please click individual plans. For <b>multiuser license</b> please call +1 555 010 0199 or email sales@vendor.example";
    }

    protected String getTitle() {
        return "The free trial is over.";
    }

}
