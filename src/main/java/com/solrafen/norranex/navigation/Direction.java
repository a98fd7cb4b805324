/*
 * Direction of a move between forms, going on or going back.
 */
package com.solrafen.norranex.navigation;

/**
 * Whether a form is reached by going on (a new form, another tab) or by going back to it.
 */
public enum Direction {
    FORWARD,
    BACKWARD
}
