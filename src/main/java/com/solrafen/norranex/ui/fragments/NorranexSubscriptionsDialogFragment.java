/*
 * Shows the subscriptions dialog with text that depends on whether the user is the app owner, and
 * with the OK button hidden. The owner flag travels through the arguments bundle and is read back
 * along with the base class's own arguments. It then drives both getTitle and getSubtitle.
 */
package com.solrafen.norranex.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.utils.Utils;

public class NorranexSubscriptionsDialogFragment extends AbstractSubscriptionsDialogFragment {
    public final static String TAG = NorranexSubscriptionsDialogFragment.class.getSimpleName();

    private boolean isOwner;

    public static NorranexSubscriptionsDialogFragment newInstance(String phone, String email, int primaryColor, boolean isOwner) {
        Bundle bundle = new Bundle();

        // owners are pointed to the vendor's sales contact instead of the given one
        if (isOwner) {
            phone = "+1 555 010 0000";
            email = "sales@vendor.example";
        }

        bundle.putString("phone", phone);
        bundle.putString("email", email);
        bundle.putInt("primaryColor", primaryColor);
        // Stored so initControlIdFromBundle can restore it; a missing entry reads back as false.
        bundle.putBoolean("isOwner", isOwner);

        NorranexSubscriptionsDialogFragment fragment = new NorranexSubscriptionsDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initControlIdFromBundle(Bundle arguments) {
        super.initControlIdFromBundle(arguments);
        isOwner = arguments.getBoolean("isOwner", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE hides the button but keeps its space in the layout.
        view.findViewById(R.id.sub_btn_ok).setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        // Owners see the expired-subscription title, everyone else sees the trial-over title.
        return isOwner ? Utils.getLocalString("subscriptionExpiredTitle", "Your subscription is expired") : Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
    }

    @Override
    protected String getSubtitle() {
        // Owners get the base class subtitle, while everyone else is told to contact an app owner.
        return isOwner ? super.getSubtitle() : Utils.getLocalString("inAppPurchaseOwnerSubtitleCompany", "Please contact an app owner");
    }
}
