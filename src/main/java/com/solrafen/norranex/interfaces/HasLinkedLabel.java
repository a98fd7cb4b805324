/*
 * A getter and setter, so the label can be attached after the view is made.
 */
package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.ui.view.SView;

/**
 * A view tied to the label view named by its control's linked control id.
 */
public interface HasLinkedLabel {

    SView getLinkedLabel();

    void setLinkedLabel(SView linkedLabel);
}
