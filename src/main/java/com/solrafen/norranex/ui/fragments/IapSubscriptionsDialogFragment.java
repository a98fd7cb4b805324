/*
 * Shows a subscription upsell dialog. When the user chooses to see the plans, it hands its own
 * arguments to a nested dialog that lists a monthly and an annual store subscription. newInstance
 * puts the contact details, colour and control id into a Bundle, and stores each SkuDetails as its
 * original JSON string. The nested dialog rebuilds the SkuDetails from that JSON in onViewCreated
 * and shows a card for each one present. On a card tap it posts a purchase request on the default
 * EventBus and then closes.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class IapSubscriptionsDialogFragment extends AbstractSubscriptionsDialogFragment {

    public static final String TAG = IapSubscriptionsDialogFragment.class.getSimpleName();

    /**
     * Either SkuDetails may be null; its bundle entry is then null and the nested dialog hides
     * that card. The keys written here must match the ones read by initControlIdFromBundle.
     */
    public static IapSubscriptionsDialogFragment newInstance(String phone, String email, String controlId, int primaryColor, SkuDetails monthly, SkuDetails annual) {
        Bundle bundle = new Bundle();

        bundle.putString("phone", phone);
        bundle.putString("email", email);
        bundle.putInt("primaryColor", primaryColor);

        // The nested class's private static helper can be called here because Java lets an
        // enclosing class use the private members of its nested classes.
        IndividualSubscriptionsDialogFragment.putControlIdToBundle(controlId, monthly, annual, bundle);

        IapSubscriptionsDialogFragment fragment = new IapSubscriptionsDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void openSubscriptions() {
            // The nested dialog gets the same arguments bundle, so it sees the phone, email,
            // colour, control id and both serialised subscriptions; this dialog is dismissed only
            // after the new one has been shown.
            IndividualSubscriptionsDialogFragment dialog = new IndividualSubscriptionsDialogFragment();
            dialog.setArguments(getArguments());
            dialog.show(getFragmentManager(), "IndividualSubscriptionsDialog");
            dismiss();
    }

    /**
     * Lists the available subscriptions as clickable cards plus a cancel button; all of its state
     * comes from the arguments, not from the enclosing fragment.
     */
    public static class IndividualSubscriptionsDialogFragment extends DialogFragment implements View.OnClickListener {
        /**
         * Filled from the arguments in onViewCreated; used for the card backgrounds and the cancel
         * button's text colour.
         */
        private int primaryColor;
        private String controlId;
        /**
         * Null when the arguments held no JSON for that period or parsing failed; a null entry
         * hides its card, which then never gets a click listener.
         */
        private SkuDetails monthlySub;
        private SkuDetails annualSub;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Drops the window title and applies the app dialog theme; setStyle has to run before
            // the dialog is created, hence onCreate.
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomTheme_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.subscription_dialog_individual, container);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            try {
                // A malformed JSON string is only printed; the dialog still shows, and any
                // subscription not yet parsed stays null with its card hidden.
                initControlIdFromBundle(getArguments());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String title = Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
            // The subtitle is parsed as HTML so it can carry links, which the LinkMovementMethod
            // set below makes tappable.
            Spanned subTitle = Html.fromHtml(Utils.getLocalString("inAppPurchaseSubtitleIndividual", "Choose the plan that meets your needs."));
            String okText = Utils.getLocalString("inAppPurchaseOkButton", "No thanks");

            ((TextView) view.findViewById(R.id.sub_title)).setText(title);

            TextView subDesc = view.findViewById(R.id.sub_description);
            subDesc.setText(subTitle);
            subDesc.setMovementMethod(LinkMovementMethod.getInstance());

            CardView monthly = view.findViewById(R.id.sub_monthly);

            // One base drawable is built from the primary colour. Each card below gets its own
            // copy through getConstantState().newDrawable(), so the two views never share one
            // Drawable instance.
            Drawable drawable = createDrawable(primaryColor);

            if (monthlySub != null) {
                String titleText = Utils.getLocalString("inAppPurchaseMonthlySubscriptionText", "Monthly subscription");
                String price = monthlySub.getPrice();
                monthly.setBackground(drawable.getConstantState().newDrawable());
                ((TextView) monthly.findViewById(R.id.sub_item_title)).setText(titleText);
                ((TextView) monthly.findViewById(R.id.sub_item_price)).setText(price);
                // The listener is attached only when monthlySub is set, so onClick never passes
                // null to buySubscription for this card.
                monthly.setOnClickListener(this);
            } else {
                // GONE removes the card from the layout, so the remaining card and the button
                // close up the gap.
                monthly.setVisibility(View.GONE);
            }

            CardView annual = view.findViewById(R.id.sub_annual);
            if (annualSub != null) {
                String titleText = Utils.getLocalString("inAppPurchaseAnnualSubscriptionText", "Annual subscription");
                String price = annualSub.getPrice();
                annual.setBackground(drawable.getConstantState().newDrawable());
                ((TextView) annual.findViewById(R.id.sub_item_title)).setText(titleText);
                ((TextView) annual.findViewById(R.id.sub_item_price)).setText(price);
                annual.setOnClickListener(this);
            } else {
                annual.setVisibility(View.GONE);
            }

            AppCompatButton btnCancel = view.findViewById(R.id.sub_btn_cancel);
            btnCancel.setText(okText);
            btnCancel.setTextColor(primaryColor);
            btnCancel.setOnClickListener(this);
        }

        /**
         * Annual is parsed before monthly, so if the annual JSON throws, the monthly entry is
         * never read. controlId and primaryColor are set first and survive a parse failure.
         */
        private void initControlIdFromBundle(Bundle arguments) throws JSONException {
            controlId = arguments.getString("controlId");
            primaryColor = arguments.getInt("primaryColor");
            String annualStr = arguments.getString("annualSub");
            String monthlyStr = arguments.getString("monthlySub");
            if(annualStr != null) {
                annualSub = new SkuDetails(annualStr);
            }
            if (monthlyStr != null) {
                monthlySub = new SkuDetails(monthlyStr);
            }
        }

        /**
         * Stores each subscription as its raw JSON string, or null when absent, so the
         * SkuDetails(String) constructor can rebuild it later.
         */
        private static void putControlIdToBundle(String controlId, SkuDetails monthly, SkuDetails annual, Bundle bundle) {
            String annualJson = null;
            String monthlyJson = null;
            if (monthly != null) {
                monthlyJson = monthly.getOriginalJson();
            }
            if (annual != null) {
                annualJson = annual.getOriginalJson();
            }

            bundle.putString("controlId", controlId);
            bundle.putString("monthlySub", monthlyJson);
            bundle.putString("annualSub", annualJson);
        }

        @Override
        public void onClick(View v) {
            // Only the cancel button and the two cards are registered with this listener, so any
            // other id does nothing.
            switch (v.getId()) {
                case R.id.sub_btn_cancel:
                    dismiss();
                    break;
                case R.id.sub_monthly:
                    buySubscription(monthlySub);
                    break;
                case R.id.sub_annual:
                    buySubscription(annualSub);
                    break;
            }
        }

        private void buySubscription(SkuDetails product) {
            // Posts the SKU with the subscription type and controlId. The purchase itself is
            // started by whichever EventBus subscriber handles StartPurchaseEvent, and this dialog
            // closes right after posting.
            EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(product.getSku(), BillingClient.SkuType.SUBS, controlId));
            dismiss();
        }
    }

}
