/*
 * Lets callers ask whether a control is reserved for subscribed users.
 */
package com.solrafen.norranex.config.controls;

/**
 * A control that can be limited to subscribed users.
 */
public interface AvailableForSubscribers {
    boolean isAvailableForSubscribersOnly();
}
