/*
 * Builds a ChargeService bound to one card, publishable key and requestor. The service's charge
 * method checks the card and collects the app and user ids from the application. It then fills a
 * MakePaymentCommand builder from the payment details, adds either the saved card's id or a fresh
 * Stripe token, and sends the command through the requestor. The outcome becomes a
 * PaymentConfirmation; anything thrown along the way propagates to the caller.
 */
package com.solrafen.norranex.payments.stripe;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.MakePaymentCommand;
import com.solrafen.norranex.payments.ChargeService;
import com.solrafen.norranex.payments.PaymentConfirmation;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.payments.util.CreditCardValidator;
import com.stripe.net.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes the charge service of the Stripe gateway for one card: the card is checked, a new card is
 * turned into a Stripe token (a saved card is named by its Stripe id), and the app server charges
 * it with "makePayment".
 */
public class StripeChargeServiceFactory {
    private final String publishableKey;
    /**
     * The constructor keeps the caller's card object and the service reads it at each charge, so
     * edits made after getChargeService still affect the next charge.
     */
    private final StripeCard card;
    private final NewNorranexRequestor requestor;

    public StripeChargeServiceFactory(String publishableKey, StripeCard card, NewNorranexRequestor requestor) {
        this.publishableKey = publishableKey;
        this.card = card;
        this.requestor = requestor;
    }

    public ChargeService getChargeService() {
        // Each call returns a new service that shares this factory's card, key and requestor.
        return new StripeChargeService();
    }

    private class StripeChargeService implements ChargeService {

        @Override
        public PaymentConfirmation charge(PaymentDetails paymentDetails) throws Exception {
            // StringUtils.isNotEmpty is false for null and "", so both take the new-card path; a
            // card id of " " counts as saved.
            boolean isSavedCard = StringUtils.isNotEmpty(card.getCardId());
            CreditCardValidator validator = new CreditCardValidator();
            // A saved card's number and CVC are masked, so only its expiry can be checked.
            boolean isValid = isSavedCard
                    ? validator.validateExpiryDate(card.getExpYear(), card.getExpMonth())
                    : validator.validateCard(card);
            if (!isValid) {
                // A fixed message; nothing is sent to Stripe or the server when validation fails.
                return new PaymentConfirmation(false, "The card data that you entered is invalid");
            }

            // Both ids come from the application singleton and are sent as decimal strings, so app
            // id 42 becomes "42".
            long appId = NorranexApplication.getInstance().getAppModule().getAppId();
            int userId = NorranexApplication.getInstance().getUserInfo().getID();
            MakePaymentCommand.MakePaymentRequestBuilder builder =
                    new MakePaymentCommand.MakePaymentRequestBuilder(String.valueOf(appId), String.valueOf(userId))
                            .setItemId(joinItems(paymentDetails, true))
                            .setDescription(joinItems(paymentDetails, false))
                            .setCurrency(paymentDetails.getCurrencyCode())
                            .setTotalAmount(paymentDetails.getTotal())
                            .setSubtotal(paymentDetails.getSubtotal().toPlainString())
                            .setTax(paymentDetails.getTaxAmount().toPlainString())
                            .setShipping(paymentDetails.getShippingAmount().toPlainString())
                            .setUseLiveMode(paymentDetails.isUseLiveMode());
            // The address is sent as its toString text, and only when present; otherwise the
            // builder is left without it.
            if (paymentDetails.getShippingAddress() != null) {
                builder.setShippingAddress(paymentDetails.getShippingAddress().toString());
            }
            if (isSavedCard) {
                builder.setStripeCardId(card.getCardId());
            } else {
                // The publishable key goes into the Stripe request options used for tokenizing;
                // only the token's id is put on the command.
                RequestOptions requestOptions = new RequestOptions.RequestOptionsBuilder()
                        .setApiKey(publishableKey)
                        .build();
                builder.setStripeToken(new StripePayment(requestOptions).createToken(card).getId());
            }

            SyncCallResult result = requestor.makePayment(builder.build());
            // The server answers a declined charge with an error carrying the gateway's message.
            if (result.hasError()) {
                return new PaymentConfirmation(false, result.errorMessage);
            }
            return new PaymentConfirmation(true, null);
        }
    }

    /**
     * The item ids, or the descriptions, of all items, comma separated.
     */
    private static String joinItems(PaymentDetails paymentDetails, boolean ids) {
        List<String> parts = new ArrayList<>();
        for (PaymentItem item : paymentDetails.getPaymentItems()) {
            String part = ids ? item.getItemId() : item.getDescription();
            // Blank entries are skipped, so ids and descriptions can fall out of step: items with
            // ids "A" and "B" and descriptions "" and "Shirt" give "A, B" and "Shirt".
            if (StringUtils.isNotBlank(part)) {
                parts.add(part);
            }
        }
        // A payment whose items are all blank gives an empty string.
        return StringUtils.join(parts, ", ");
    }
}
