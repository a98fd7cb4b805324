/*
 * Stripe card task that updates the form's bound datasource item with the card values after
 * syncing the card with Stripe: a card with an id is edited there, otherwise a card marked to be
 * remembered is added. The datasource update runs only when getResult() is still null or reports
 * success. Its outcome sets both the action result and the finished flag, using the same "Add card
 * error" text as the add task on failure.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SFormValue;

import java.util.Map;

public class EditCardInStripeTask extends SendToStripeTask {

    private ActionResult acResult = new ActionResult();

    public EditCardInStripeTask(final Config config, final FormAction formAction, final SFormValue formValue) {
        super(config, formAction, formValue);
    }

    @Override
    void sendCardToStripe() {
        editCardInStripe();
    }

    private void editCardInStripe() {
        boolean liveMode = config.getPaymentSettings().isLiveMode();
        // A card with no id that is not to be remembered makes no Stripe call at all.
        if (!stripeCard.getCardId().isEmpty()) {
            performEditCardCommand(liveMode);
        } else if (stripeCard.isRememberCard()) {
            performAddCardCommand(liveMode);
        }
        if (getResult() == null || getResult().isSuccess()) {
            editCardInDatasource();
        }
    }

    private void editCardInDatasource() {
        // A null item is dereferenced inside the try below, so it is reported as a failed update
        // rather than thrown.
        DatasourceItem datasourceItem = formValue.getDatasourceItem();
        Map<String, String> values = getDatasourceValues();
        try {
            final boolean isError = !DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(),
                    datasourceItem.getPrimaryKey(), values).isSuccess();
            if (isError) {
                acResult.setResult("Add card error");
            }
            acResult.setSuccess(!isError);
            setSuccessfullyFinished(!isError);
        } catch (Exception e) {
            acResult.setResult("Add card error");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }
        setActionResult(acResult);
    }
}
