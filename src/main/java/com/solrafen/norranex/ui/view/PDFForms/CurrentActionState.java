/*
 * Holds its state in plain fields that classes of this package read and write directly. Java
 * serialization skips the transient currentAction, so after a restore it is null until it is
 * looked up again from the indexes.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;

import java.io.Serializable;

/**
 * The field action in progress and where it came from, kept across a recreation of the viewer:
 * the action itself is not saved but found again by its indexes in the field's action lists (an
 * index of -2 means the sub index points into the default actions of a newly added field).
 */
class CurrentActionState implements Serializable {
    private static final long serialVersionUID = 2474932710353718529L;

    transient MenuAction currentAction;
    int currentActionIndex = -1;
    int currentActionSubIndex = -1;
    int pageNumber;
}
