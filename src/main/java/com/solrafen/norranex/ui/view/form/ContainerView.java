/*
 * Joins the observer, refresh, change-tracking, search, activity-result, saved-state and lifecycle
 * contracts into one type that a form can hold for each container control. The only thing it adds
 * of its own is radio updates.
 */
package com.solrafen.norranex.ui.view.form;

import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SSearchable;
import com.solrafen.norranex.ui.view.WaitActivityResult;

/**
 * A control view that shows other controls (a container such as a multi-tab): it follows the form's
 * changes for them, passes on activity results, radio changes, searches and user input, keeps its
 * state and releases its views.
 */
public interface ContainerView extends ContainerDataObserver, Refreshable, SCanBeChanged, SSearchable, WaitActivityResult,
        HasSerializableState, ViewLifecycleListener {

    /**
     * Carries one radio's checked state together with its group id and control id.
     */
    void updateRadioInputValue(String groupId, String controlId, boolean isChecked);
}
