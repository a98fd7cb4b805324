/*
 * Posts a NeedIapSubscription event with the control id on the default EventBus; a registered
 * subscriber reacts to it.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import com.solrafen.norranex.application.BusMessages;

import org.greenrobot.eventbus.EventBus;

/**
 * Opening a control that only subscribers may use: asks the main screen to offer the subscription.
 */
public class NeedSubscriptionListener implements Executor {

    private final String controlId;

    public NeedSubscriptionListener(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void execute() {
        // If no subscriber is registered for this event type when it is posted, nothing else
        // happens.
        EventBus.getDefault().post(new BusMessages.NeedIapSubscription(controlId));
    }
}
