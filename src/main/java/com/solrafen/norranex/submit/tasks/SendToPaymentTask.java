/*
 * Charges a payment through Stripe from a payment form and, after a successful charge, clears the
 * control's stored cards and possibly the user's shopping cart. run calls sendToPayment, which
 * checks in turn that payments are configured, that the form's control is a PaymentControl and
 * that the gateway is Stripe. It returns a failed result with a message at the first check that
 * does not pass. It then picks a billing address and a card from the form values, asks a payment
 * source for the payment details, and charges them through a Stripe charge service. The Config
 * given to the constructor is the lookup for controls, payment settings and data sources
 * throughout.
 */
package com.solrafen.norranex.submit.tasks;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.HasPaymentField;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.payments.ChargeService;
import com.solrafen.norranex.payments.PaymentConfirmation;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.sources.PaymentSourceFactory;
import com.solrafen.norranex.payments.sources.PaymentSourceImpl;
import com.solrafen.norranex.payments.stripe.StripeCard;
import com.solrafen.norranex.payments.stripe.StripeChargeServiceFactory;
import com.solrafen.norranex.submit.actionResult.PaymentActionResult;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SCardInputValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SendToPaymentTask extends FormSubmitTask {

    private Config config;

    public SendToPaymentTask(Config config, FormAction action, SFormValue form) {
        super(action, form);
        this.config = config;
    }

    @Override
    public void run() {
        PaymentActionResult result = sendToPayment();
        setSuccessfullyFinished(result.isSuccess());
        // Clean-up happens only after a successful charge; a failed one leaves the cart and the
        // cards untouched.
        if (result.isSuccess()) {
            PaymentControl control = (PaymentControl) config.getControlById(getFormValue().getControlId());
            // Cart rows are removed only when the control's payment source type is exactly
            // shoppingCart.
            if (control != null && control.getPaymentSourceType().equals("shoppingCart")) {
                clearShoppingCart();
            }
            // Stored cards are cleared after every successful payment, whatever the source type.
            control.clearUserCards();
        }
        setActionResult(result);
    }

    private void clearShoppingCart() {
        // -2 is the id of the shopping cart data source
        DataSource dataSource = config.getDataSourceById(-2);
        // Without such a data source in the config nothing is removed.
        if (dataSource != null) {
            RemoveDataQuery query = new RemoveDataQuery();
            query.setDataSourceId(dataSource.getId());
            List<WhereItem> whereItems = new ArrayList<>();
            DataField field = dataSource.getFieldById("norranex_userid");
            // Matches only rows whose norranex_userid field equals the current user's ID as text,
            // so other users' cart rows are kept.
            whereItems.add(new WhereItem(field, AdvancedSearchCondition.EQUALS,
                    String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()), "AND"));
            query.setWhereItems(whereItems);
            DataSourceManager.getInstance().removeSync(query);
        }
    }

    private PaymentActionResult sendToPayment() {
        PaymentActionResult result = new PaymentActionResult();
        PaymentSettings paymentSettings = config.getPaymentSettings();
        if (paymentSettings == null) {
            result.setSuccess(false);
            result.setResult("Payments are not configured for the application");
            return result;
        }

        // The form's control id must resolve to a PaymentControl in the config; anything else is
        // reported as an internal error.
        Control control = config.getControlById(getFormValue().getControlId());
        if (!(control instanceof PaymentControl)) {
            result.setSuccess(false);
            result.setResult("Internal error");
            return result;
        }

        // The gateway must equal Stripe exactly, including case; a blank gateway is reported by
        // name, giving "Payments via EMPTY_GATEWAY are not supported".
        if (!"Stripe".equals(paymentSettings.getGateway())) {
            String gateway = StringUtils.isBlank(paymentSettings.getGateway()) ? "EMPTY_GATEWAY" : paymentSettings.getGateway();
            result.setSuccess(false);
            result.setResult("Payments via " + gateway + " are not supported");
            return result;
        }

        // Starts with an empty address and keeps the last non-null address among the form values,
        // so with two address inputs the later one in iteration order is used.
        SAddressInputValue.Address currentAddress = new SAddressInputValue.Address();
        for (SValue value : getFormValue().getValues()) {
            if (value instanceof SAddressInputValue) {
                SAddressInputValue.Address address = ((SAddressInputValue) value).getAddress();
                if (address != null) {
                    currentAddress = address;
                }
            }
        }


        SFormValue form = getFormValue();

        StripeCard cardForm = makeCard(form);

        PaymentControl paymentControl = (PaymentControl) control;
        // Needs a current user in the application; its ID is passed to the source factory together
        // with the settings, control and form.
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        PaymentSourceImpl source = PaymentSourceFactory.getChoiceSourceImpl(paymentSettings, paymentControl, getFormValue(), userId);
        PaymentDetails paymentDetails;
        try {
            // Missing payment info, a wrong address or an I/O error ends the attempt, with the
            // exception's message as the result text.
            paymentDetails = source.getPaymentDetails(currentAddress);
        } catch (IOException | PaymentDetails.InsufficientPaymentInfoException | PaymentDetails.WrongAddressException e) {
            result.setSuccess(false);
            result.setResult(e.getMessage());
            return result;
        }

        // The charge service is built from the publishable key, the card assembled above and this
        // task's requestor.
        ChargeService chargeService = new StripeChargeServiceFactory(
                paymentSettings.getPublishableKey(), cardForm, getRequestor()).getChargeService();
        try {
            PaymentConfirmation confirmation = chargeService.charge(paymentDetails);
            // A charge that is not confirmed reports the confirmation's error message, while any
            // exception thrown during the charge becomes the generic Payment error.
            if (confirmation.isSuccess()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setResult(confirmation.getErrorMessage());
            }
        } catch (Exception e) {
            Timber.e(e, "sendToPayment");
            result.setSuccess(false);
            result.setResult("Payment error");
        }

        return result;
    }

    /**
     * Prefers the first non-empty card input value as a whole card; only when there is none does
     * it assemble a card from separate controls that declare a payment field type.
     */
    private StripeCard makeCard(SFormValue form) {
        StripeCard cardForm;
        Collection<SValue> values = form.getValues();
        FluentIterable<SValue> creditCardValues = FluentIterable.from(values)
                .filter(new Predicate<SValue>() {
                    @Override
                    public boolean apply(SValue sValue) {
                        return (sValue instanceof SCardInputValue) && !((SCardInputValue) sValue).isEmpty();
                    }
                });
        if (!Iterables.isEmpty(creditCardValues)) {
            SCardInputValue value = (SCardInputValue) Iterables.get(creditCardValues, 0);
            SCardInputValue.CreditCard creditCard = value.getCreditCard();
            cardForm = new StripeCard(creditCard);
        } else {
            cardForm = new StripeCard();
            for (SValue value : values) {
                Control control = config.getControlById(value.getControlId());
                if (control instanceof HasPaymentField) {
                    String paymentField = ((HasPaymentField) control).getPaymentFieldType();
                    // Controls whose field type is _dontuse_ are skipped; any other type goes to
                    // addFieldToCard.
                    if (!"_dontuse_".equals(paymentField)) {
                        addFieldToCard(cardForm, paymentField, value.getTextValue());
                    }
                }
            }
        }
        return cardForm;
    }

    private void addFieldToCard(StripeCard stripeCard, String type, String value) {
        // Maps each known field type to one card setter; any other type has no effect, so that
        // card field stays unset.
        switch (type) {
            case "cardNumber":
                stripeCard.setNumber(value);
                break;
            case "code":
                stripeCard.setCVC(value);
                break;
            case "expirationMonth":
                stripeCard.setExpMonth(value);
                break;
            case "expirationYear":
                stripeCard.setExpYear(value);
                break;
        }
    }

    @Override
    public boolean canRunOffline() {
        return true;
    }
}
