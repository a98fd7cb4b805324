/*
 * Builds a payment card from the values of a form's card control and sends it either to Stripe or
 * to the app server, recording the outcome in one shared ActionResult. The constructor finds the
 * card control, directly or inside a list add/edit form, and builds the StripeCard once from its
 * sub-control values. run validates that card, and only a valid card reaches the subclass's
 * sendCardToStripe. Subclasses can tokenize and save a new card with performAddCardCommand, update
 * a stored card by id with performEditCardCommand, and turn the card into a string map with
 * getDatasourceValues.
 */
package com.solrafen.norranex.submit.tasks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.EditCardCommand;
import com.solrafen.norranex.network.commands.SaveCardRequest;
import com.solrafen.norranex.payments.stripe.StripeCard;
import com.solrafen.norranex.payments.stripe.StripePayment;
import com.solrafen.norranex.payments.util.CreditCardValidator;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SBooleanValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class SendToStripeTask extends FormSubmitTask {
    protected Config config;
    protected SFormValue formValue;
    /**
     * run and both perform methods share this one result object. A success path sets no text, so
     * on success the object keeps any text it already had.
     */
    private ActionResult acResult = new ActionResult();

    /**
     * Built once in the constructor. performAddCardCommand later writes the server's card id into
     * it, and getDatasourceValues reports that id as StripeId.
     */
    protected StripeCard stripeCard;

    public SendToStripeTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
        this.formValue = formValue;
        // This call must stay after the two assignments above, because makeCard reads both config
        // and formValue; called earlier, it would find config null.
        this.stripeCard = makeCard();
    }

    /**
     * The control found by the form value's control id must be a CardInput, or a
     * ListInputAddEditForm whose list control is a CardInput; anything else fails the cast. When
     * present, the address and remember-card values must be of the cast types. A missing text
     * value becomes an empty string and a missing expiry becomes 0.
     */
    private StripeCard makeCard() {
        CardInput ctrlCard;
        Control control = config.getControlById(formValue.getControlId());
        if (control instanceof ListInputAddEditForm) {
            ctrlCard = (CardInput) ((ListInputAddEditForm) control).getListInputControl();
        } else {
            ctrlCard = (CardInput) control;
        }

        SValue numberValue = getFormValue().getValueByControlId(ctrlCard.getCardNumberCtrlId());
        SValue cvsCodeValue = getFormValue().getValueByControlId(ctrlCard.getCvcCtrlId());
        SValue expMonthValue = getFormValue().getValueByControlId(ctrlCard.getExpMonthCtrlId());
        SValue expYearValue = getFormValue().getValueByControlId(ctrlCard.getExpYearCtrlId());
        SAddressInputValue addressValue = (SAddressInputValue) getFormValue().getValueByControlId(ctrlCard.getBillingAddressCtrlId());
        SValue cardholderNameValue = getFormValue().getValueByControlId(ctrlCard.getCardholderNameCtrlId());
        SBooleanValue rememberCardValue = (SBooleanValue) getFormValue().getValueByControlId(ctrlCard.getRememberCardCtrlId());
        // The datasource item is used without a null check, so the form value must have one. An
        // empty or missing StripeId marks a new card, and validateCreditCard checks that card in
        // full.
        String stripeId = (String) getFormValue().getDatasourceItem().getRawValues().get("StripeId");

        StripeCard card = new StripeCard();
        card.setNumber(numberValue == null ? "" : numberValue.getTextValue());
        // One parse covers both fields: a month such as "ab" makes Integer.valueOf throw, and then
        // month and year are both reset to 0, even if the year was valid.
        try {
            card.setExpMonth(expMonthValue == null ? 0 : Integer.valueOf(expMonthValue.getTextValue()));
            card.setExpYear(expYearValue == null ? 0 : Integer.valueOf(expYearValue.getTextValue()));
        } catch (NumberFormatException e) {
            card.setExpMonth(0);
            card.setExpYear(0);
        }
        card.setCVC(cvsCodeValue == null ? "" : cvsCodeValue.getTextValue());
        // The address fields are copied only when an address value exists and is not empty.
        // Otherwise they keep the values StripeCard starts with.
        if (addressValue != null && !addressValue.isEmpty()) {
            card.setAddressLine1(addressValue.getAddress().getLine1());
            card.setAddressLine2(addressValue.getAddress().getLine2());
            card.setAddressCity(addressValue.getAddress().getCity());
            card.setAddressState(addressValue.getAddress().getState());
            card.setAddressCountry(addressValue.getAddress().getCountry());
            card.setAddressZip(addressValue.getAddress().getZip());
        }
        card.setCardholderName(cardholderNameValue == null ? "" : cardholderNameValue.getTextValue());
        card.setRememberCard(rememberCardValue != null && rememberCardValue.isChecked());
        card.setCardId(stripeId == null ? "" : stripeId);
        return card;
    }

    @Override
    public boolean canRunOffline() {
        return true;
    }

    /**
     * When validation fails, the task stops here with a fixed message and makes no network call.
     * When it passes, all sending and result reporting is left to sendCardToStripe.
     */
    @Override
    public void run() {
        if (!validateCreditCard()) {
            acResult.setResult("The card data that you entered is invalid");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
            setActionResult(acResult);
        } else {
            sendCardToStripe();
        }
    }

    /**
     * This abstract hook is package-private, so only a subclass in this package can implement it.
     * run calls it only after the card has passed validation.
     */
    abstract void sendCardToStripe();

    /**
     * A new card, with an empty id, goes through the full validateCard check. A card that already
     * has an id from the datasource item is checked only on its expiry year and month.
     */
    private boolean validateCreditCard() {
        CreditCardValidator cardValidator = new CreditCardValidator();
        if (this.stripeCard.getCardId().isEmpty()) {
            return cardValidator.validateCard(this.stripeCard);
        } else {
            return cardValidator.validateExpiryDate(this.stripeCard.getExpYear(), this.stripeCard.getExpMonth());
        }
    }

    /**
     * Sends the stored card's id, address, expiry and cardholder name to the app server; the
     * number and CVC are not sent. Expiry values go as strings, so an expiry that failed to parse
     * is sent as "0". On an error result the server's message is copied into the action result,
     * and an IOException gives a fixed message instead. In every case the action result is
     * published at the end.
     */
    protected void performEditCardCommand(boolean useLiveMode) {
        // The app id and user id are read from the application singleton when this runs, not from
        // the form, and are sent as strings.
        long appId = NorranexApplication.getInstance().getAppModule().getAppId();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        try {
            EditCardCommand command = new EditCardCommand.EditCardRequestBuilder(String.valueOf(appId), String.valueOf(userId))
                    .setStripeCardId(this.stripeCard.getCardId())
                    .setAddressCity(this.stripeCard.getAddressCity())
                    .setAddressCountry(this.stripeCard.getAddressCountry())
                    .setAddressLine1(this.stripeCard.getAddressLine1())
                    .setAddressLine2(this.stripeCard.getAddressLine2())
                    .setAddressState(this.stripeCard.getAddressState())
                    .setAddressZip(this.stripeCard.getAddressZip())
                    .setExpirationMonth(String.valueOf(this.stripeCard.getExpMonth()))
                    .setExpirationYear(String.valueOf(this.stripeCard.getExpYear()))
                    .setCardholderName(this.stripeCard.getCardholderName())
                    .setUseLiveMode(useLiveMode)
                    .build();
            SyncCallResult result = getRequestor().editCard(command);
            boolean hasError = result.hasError();
            if (hasError) {
                acResult.setResult(result.errorMessage);
            }
            acResult.setSuccess(!hasError);
            setSuccessfullyFinished(!hasError);
        } catch (IOException e) {
            acResult.setResult("Edit card error");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }
        setActionResult(acResult);
    }

    /**
     * Creates a Stripe token from the full card, using the publishable key from the payment
     * settings, and then asks the app server to save that token. On success the card id parsed
     * from the response replaces the card's id. Any exception from tokenizing, saving or parsing
     * is caught, and its message is appended to a fixed prefix.
     */
    protected void performAddCardCommand(boolean useLiveMode) {
        long appId = NorranexApplication.getInstance().getAppModule().getAppId();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        String key = config.getPaymentSettings().getPublishableKey();

        RequestOptions requestOptions = new RequestOptions.RequestOptionsBuilder()
                .setApiKey(key)
                .build();
        StripePayment stripePayment = new StripePayment(requestOptions);
        try {
            Token token = stripePayment.createToken(this.stripeCard);
            SaveCardRequest command = new SaveCardRequest.SaveCardRequestBuilder(String.valueOf(appId), String.valueOf(userId))
                    .setStripeToken(token.getId())
                    .setUseLiveMode(useLiveMode).build();
            SyncCallResult result = getRequestor().saveCard(command);
            boolean hasError = result.hasError();
            if (hasError) {
                acResult.setResult(result.errorMessage);
            } else {
                String cardId = parseCardId(result.validResponse);
                this.stripeCard.setCardId(cardId);
            }
            acResult.setSuccess(!hasError);
            setSuccessfullyFinished(!hasError);
        } catch (Exception e1) {
            acResult.setResult("Add card error: " + e1.getMessage());
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }
        setActionResult(acResult);
    }

    /**
     * Expects a response shaped like {"cardId":{"value":"abc"}} and returns "abc" for it. It
     * returns an empty string when cardId or value is missing. A response that is not a JSON
     * object, or a cardId that is not an object, makes Gson throw, and performAddCardCommand
     * catches that exception.
     */
    private String parseCardId(String validResponse) {
        JsonParser parser = new JsonParser();
        JsonObject o = parser.parse(validResponse).getAsJsonObject();

        if (o != null && o.has("cardId")) {
            JsonObject cardIdObject = o.getAsJsonObject("cardId");
            if (cardIdObject.has("value")) {
                return cardIdObject.get("value").getAsString();
            }
        }
        return "";
    }

    /**
     * @return Values for Macro Datasource
     */
    protected Map<String, String> getDatasourceValues() {
        // The brand is detected only from an unmasked number; a number containing "*" leaves Brand
        // empty.
        CreditCardValidator cardValidator = new CreditCardValidator();
        String brand = "";
        if (!this.stripeCard.getNumber().contains("*")) {
            brand = cardValidator.getType(this.stripeCard.getNumber());
        }
        // Empty strings are left out of the map, so an empty address line or a new card's empty id
        // produces no key. ExpMonth and ExpYear are always present, because even 0 turns into the
        // non-empty string "0".
        Map<String, String> datasourceValues = new HashMap<>();
        setValueIfExist(datasourceValues, "Number", this.stripeCard.getNumber());
        setValueIfExist(datasourceValues, "ExpMonth", String.valueOf(this.stripeCard.getExpMonth()));
        setValueIfExist(datasourceValues, "ExpYear", String.valueOf(this.stripeCard.getExpYear()));
        // The security code is never stored: the row keeps one star for each digit.
        setValueIfExist(datasourceValues, "CvcCode", this.stripeCard.getCVC().replaceAll(".", "*"));
        setValueIfExist(datasourceValues, "AddressLine1", this.stripeCard.getAddressLine1());
        setValueIfExist(datasourceValues, "AddressLine2", this.stripeCard.getAddressLine2());
        setValueIfExist(datasourceValues, "AddressCity", this.stripeCard.getAddressCity());
        setValueIfExist(datasourceValues, "AddressState", this.stripeCard.getAddressState());
        setValueIfExist(datasourceValues, "AddressCountry", this.stripeCard.getAddressCountry());
        setValueIfExist(datasourceValues, "AddressZip", this.stripeCard.getAddressZip());
        setValueIfExist(datasourceValues, "CardholderName", this.stripeCard.getCardholderName());
        setValueIfExist(datasourceValues, "StripeId", this.stripeCard.getCardId());
        setValueIfExist(datasourceValues, "Brand", brand);
        return datasourceValues;
    }

    /**
     * equals is called on value, so a null value would throw here; every card field passed in must
     * therefore be non-null.
     */
    private void setValueIfExist(Map<String, String> datasourceValues, String key, String value) {
        if (!value.equals("")) {
            datasourceValues.put(key, value);
        }
    }
}
