/*
 * Starts a purchase for a subscription button. When the device is online it posts a
 * StartPurchaseEvent on the default EventBus with the product id, the product type and the
 * button's control id, for a subscriber to run the purchase. When offline it shows an alert
 * instead.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.SubscriptionButton;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.utils.Utils;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionButtonClick implements Executor {

    private Context context;

    private final SubscriptionButton subscriptionButton;

    public SubscriptionButtonClick(SubscriptionButton subscriptionButton, Context context) {
        this.subscriptionButton = subscriptionButton;
        this.context = context;
    }

    @Override
    public void execute() {
        if (Utils.isConnected()) {
            doPurchase();
        } else {
            showDialog("Not connected to internet",
                    "Please enable Internet on your device to make purchases");
        }
    }

    private void doPurchase() {
        final Config config = NorranexApplication.getConfig();
        // With no config, or no purchase config below, the press ends silently with no event and
        // no message.
        if (config == null) {
            return;
        }
        final PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        if (purchaseConfig == null) {
            return;
        }

        String productId = subscriptionButton.getProductId();
        Set<String> productIds = purchaseConfig.getAllProductIds();
        // The product counts as in-app only if it appears in the purchase config's product ids; a
        // null set or an unlisted id makes it a subscription. For example, if the set holds the
        // button's product id, the event carries "inapp", otherwise "subs".
        boolean productTypeInApp = productIds != null && productIds.contains(productId);
        EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(
                productId,
                productTypeInApp ? "inapp" : "subs",
                subscriptionButton.getControlId()
        ));
    }

    /**
     * A simple alert with a title and message and no buttons set.
     */
    private void showDialog(String title, String message) {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(
                context).create();


        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.show();
    }
}
