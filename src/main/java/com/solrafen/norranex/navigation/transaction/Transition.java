/*
 * Holds one move between forms as plain public fields that navigation code reads and, for
 * formResult, writes. Subclasses such as Forward choose the direction and actionFrom in their own
 * constructors and pass all four values to this constructor.
 */
package com.solrafen.norranex.navigation.transaction;

import com.solrafen.norranex.navigation.Direction;
import com.solrafen.norranex.navigation.FormManager;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.values.SFormValue;

/**
 * A move from the form on the screen (from, null when there is none) to the form to show (to):
 * its direction, the action the form left was opened by, and the value a closed form hands back.
 */
public class Transition {
    public final FormManager.FormEntry from;
    public final FormManager.FormEntry to;
    public final Direction direction;
    public final NavigationAction actionFrom;
    /**
     * The only non-final field, so a closed form's value can be attached after the move is built;
     * it is null until then.
     */
    public SFormValue formResult;

    public Transition(FormManager.FormEntry from, FormManager.FormEntry to, Direction direction, NavigationAction actionFrom) {
        this.from = from;
        this.to = to;
        this.direction = direction;
        this.actionFrom = actionFrom;
    }

    @Override
    public String toString() {
        // getSimpleName() names the runtime class, so a Forward prints as Forward{from=...,
        // to=..., direction=FORWARD, ...}; formResult is left out.
        return getClass().getSimpleName() + "{from=" + from + ", to=" + to + ", direction=" + direction
                + ", actionFrom=" + actionFrom + '}';
    }
}
