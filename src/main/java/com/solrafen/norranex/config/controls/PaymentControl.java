/*
 * Configures a payment form built on the universal form control. Parsing reads the submit-parent
 * flag and the payment source type. Unless the source is the shopping cart, it also reads the ids
 * of the controls that supply the item id, total amount and description. When defaultForm is set,
 * the overrides force buttons and messages on, use localized payment texts and close after submit;
 * otherwise they defer to the superclass. clearUserCards removes the stored bank cards unless this
 * is the default form.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.utils.Utils;

/**
 * Implemented using UniversalForm
 */

public class PaymentControl extends UniversalFormControl {

    /**
     * JSON keys read by parseFromJson.
     */
    private final String SUBMIT_PARENT_FORM = "submitParentForm";
    private final String ITEM_ID_CONTROL = "itemIdCtrlId";
    private final String TOTAL_AMOUNT_CONTROL = "totalAmountCtrlId";
    private final String ITEM_DESC_CONTROL = "descriptionControlId";

    /**
     * Null only on an instance built with the no-argument constructor; parsing always stores one
     * of the three PaymentSource constants.
     */
    private String paymentSourceType;
    private boolean submitParentForm = false;
    private String itemIdControl = "";
    private String totalAmountControl = "";
    private String descriptionControl = "";
    /**
     * Never read from JSON; only setDefaultForm changes it, and it switches every override below.
     */
    private boolean defaultForm = false;

    public PaymentControl() {
    }

    public PaymentControl(JsonObject jsonObject) {
        parseFromJson(jsonObject);
    }

    public PaymentControl(NorranexButton norranexButton, JsonObject jsonObject) {
        super(norranexButton);
        parseFromJson(jsonObject);

    }

    private void parseFromJson(JsonObject jsonObject) {

        // Only the integer 1 means true; without the key the flag keeps false.
        if (jsonObject.has(SUBMIT_PARENT_FORM)) {
            submitParentForm = jsonObject.get(SUBMIT_PARENT_FORM).getAsInt() == 1;
        }

        paymentSourceType = PaymentSource.parseFromJson(jsonObject);

        // With a shopping-cart source, which is also what a missing or unknown type gives, the
        // three control ids stay "".
        if (!paymentSourceType.equals(PaymentSource.SHOPPING_CART)) {
            if (jsonObject.has(ITEM_ID_CONTROL)) {
                itemIdControl = jsonObject.get(ITEM_ID_CONTROL).getAsString();
            }
            if (jsonObject.has(TOTAL_AMOUNT_CONTROL)) {
                totalAmountControl = jsonObject.get(TOTAL_AMOUNT_CONTROL).getAsString();
            }
            if (jsonObject.has(ITEM_DESC_CONTROL)) {
                descriptionControl = jsonObject.get(ITEM_DESC_CONTROL).getAsString();
            }
        }

    }

    public String getPaymentSourceType() {
        return paymentSourceType;
    }

    public String getItemIdField() {
        return itemIdControl;
    }

    public String getTotalAmountField() {
        return totalAmountControl;
    }

    public String getDescriptionField() {
        return descriptionControl;
    }

    public boolean isSubmitParentForm() {
        return submitParentForm;
    }


    /**
     * Skipped for the default form. Otherwise, if the card data source exists, a remove query
     * carrying only its id is run through removeSync on the shared DataSourceManager; when the
     * source is missing nothing happens.
     */
    public void clearUserCards() {
        if (isDefaultForm()) {
            return;
        }
        // -6 is the id of the system data source holding the user's bank cards
        DataSource bankCardDataSource =
                NorranexApplication.getConfig().getDataSourceById(-6);
        if (bankCardDataSource != null) {
            RemoveDataQuery removeCardsQuery = new RemoveDataQuery();
            removeCardsQuery.setDataSourceId(bankCardDataSource.getId());
            DataSourceManager.getInstance().removeSync(removeCardsQuery);
        }
    }

    public boolean isDefaultForm() {
        return defaultForm;
    }

    public void setDefaultForm(boolean defaultForm) {
        this.defaultForm = defaultForm;
    }

    @Override
    public boolean isShowSubmitButton() {
        // The OR makes the default form always show the button, while other forms follow the
        // superclass setting.
        return isDefaultForm() || super.isShowSubmitButton();
    }

    @Override
    public boolean isShowClearButton() {
        return isDefaultForm() || super.isShowClearButton();
    }

    @Override
    public String getSubmitButtonLabel() {
        // Looks up the localized text under this key and falls back to the bundled string
        // resource.
        return isDefaultForm() ? Utils.getLocalString(NorranexApplication.getContext(), "paymentButtonLabel", R.string.paymentButtonLabel) :
                super.getSubmitButtonLabel();
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return isDefaultForm() ? Utils.getLocalString(NorranexApplication.getContext(), "paymentSuccessful", R.string.paymentSuccessful) :
                super.getSuccessfulSubmitMessage();
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        return isDefaultForm() ? UniversalForm.ActionAfterSubmit.CLOSE : super.getActionAfterSubmit();
    }

    @Override
    public boolean isShowMessages() {
        return isDefaultForm() || super.isShowMessages();
    }

    @Override
    public String getSubmitStartedMessage() {
        // This overload takes a literal fallback text instead of a resource id.
        return isDefaultForm() ?
                Utils.getLocalString("paymentProcessingMessage", "Payment processing...") :
                super.getSubmitStartedMessage();
    }
}
