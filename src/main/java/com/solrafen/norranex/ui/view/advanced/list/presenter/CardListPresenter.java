/*
 * Lists saved payment cards and lets the user pick or delete one. Clicking a row copies its raw
 * column values into a credit-card value, wraps it in a form value under this control's id, and
 * pops the current form with it. Deleting a row first sends a server request to delete the saved
 * card when the row carries a StripeId, then removes the row through the shared list presenter.
 * Failures of that server request are only logged.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.DeleteSavedCardCommand;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.values.SCardInputValue;
import com.solrafen.norranex.values.SFormValue;

import java.io.IOException;

import timber.log.Timber;

public class CardListPresenter extends AdvancedListPresenterImpl {

    public CardListPresenter(AdvancedControl control, DatasourceItem parentDatasourceItem,
            DataSourceDataProvider dataProvider, DataLoader loader,
            NewNorranexRequestor requestor,
            DataSourceInteractor interactor,
            AdvancedControlView view) {
        super(control, parentDatasourceItem, dataProvider, loader, requestor, interactor, view);
    }

    /**
     * @param position of a clicked item
     */
    @Override
    public void onItemClick(int position) {
        // The parent's click handling runs first; the item is then read from the provider at the
        // same position.
        super.onItemClick(position);

        DatasourceItem item = getDataProvider().getItem(position);
        String controlId = getControl().getControlId();

        SCardInputValue cardValues = new SCardInputValue(controlId);
        SCardInputValue.CreditCard creditCard = new SCardInputValue.CreditCard();
        // Each card field is looked up by its column name in the raw values; a missing column
        // leaves that field null.
        creditCard.setNumber(item.getRawValues().get("Number"))
            .setExpMonth(item.getRawValues().get("ExpMonth"))
            .setExpYear(item.getRawValues().get("ExpYear"))
            .setCvc(item.getRawValues().get("CvcCode"))
            .setBrand(item.getRawValues().get("Brand"))
            .setCardId(item.getRawValues().get("StripeId"))
            .setAddressLine1(item.getRawValues().get("AddressLine1"))
            .setAddressLine2(item.getRawValues().get("AddressLine2"))
            .setAddressCity(item.getRawValues().get("AddressCity"))
            .setAddressState(item.getRawValues().get("AddressState"))
            .setAddressCountry(item.getRawValues().get("AddressCountry"))
            .setAddressZip(item.getRawValues().get("AddressZip"))
            .setCardholderName(item.getRawValues().get("CardholderName"));
        cardValues.setCreditCard(creditCard);

        SFormValue resultForm = new SFormValue(controlId);
        resultForm.addControlValue(cardValues);

        // Pops the current form and passes resultForm, which holds the chosen card, back through
        // the form manager.
        NorranexApplication.getFormManager().popForm(resultForm, true);
    }

    @Override
    public void deleteItem(int position) {
        String stripeCardId = getDataProvider().getItem(position).getRawValues().get("StripeId");
        // A row without a StripeId value is only removed locally, since get returns null for it.
        if (stripeCardId != null && !stripeCardId.isEmpty()) {
            // The server request is only started, not awaited; the row is removed locally next,
            // whatever the request's outcome.
            deleteCardFromStripe(stripeCardId);
        }
        super.deleteItem(position);
    }

    private void deleteCardFromStripe(String stripeCardId) {
        // App id, user id and payment mode come from application-wide singletons, and both ids are
        // sent as decimal strings.
        long appId = NorranexApplication.getInstance().getAppModule().getAppId();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        boolean useLiveMode = NorranexApplication.getConfig().getPaymentSettings().isLiveMode();

        DeleteSavedCardCommand saveCardCommand =
                new DeleteSavedCardCommand.DeleteSavedCardRequestBuilder(String.valueOf(appId), String.valueOf(userId))
                        .setStripeCardId(stripeCardId)
                        .setUseLiveMode(useLiveMode)
                        .build();

        try {
            // Both asynchronous errors and an IOException thrown while sending the request are
            // logged at debug level and otherwise ignored.
            getRequestor().deleteSavedCard(saveCardCommand, new AsyncHandler<String>() {
                @Override
                public void onError(Exception exception) {
                    Timber.d(exception, "on deleteCardFromStripe");
                }

                @Override
                public void onSuccess(String response) {
                    // no action required
                }
            });
        } catch (IOException e) {
            Timber.d(e, "on deleteCardFromStripe");
        }
    }
}
