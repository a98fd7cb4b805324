/*
 * Stripe card task that stores the card in the local stored-cards datasource, first adding it on
 * Stripe when it has no card id yet and is marked to be remembered. The datasource write runs only
 * when getResult() is still null or reports success. Its outcome becomes both the task's action
 * result and its finished flag, with "Add card error" as the failure text.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SFormValue;

import java.util.Map;

public class AddStripeCardTask extends SendToStripeTask {
    private ActionResult acResult = new ActionResult();

    public AddStripeCardTask(final Config config, final FormAction formAction, final SFormValue formValue) {
        super(config, formAction, formValue);
    }

    @Override
    void sendCardToStripe() {
        addCardToStripe();
    }

    private void addCardToStripe() {
        boolean liveMode = config.getPaymentSettings().isLiveMode();
        // A card that already has an id, or is not to be remembered, makes no Stripe call and goes
        // straight to the result check below.
        if (stripeCard.getCardId().isEmpty() && stripeCard.isRememberCard()) {
            performAddCardCommand(liveMode);
        }
        if (getResult() == null || getResult().isSuccess()) {
            addCardToDatasource();
        }
    }

    private void addCardToDatasource() {
        Map<String, String> values = getDatasourceValues();
        try {
            // -6 is the id of the stored cards datasource
            final boolean isError = !DataSourceManager.getInstance().add(-6, values).isSuccess();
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
