package com.solrafen.norranex.ui.view.draganddrop;

/**
 * Marks a drag-and-drop list adapter whose rows may be dragged out of the list.
 */
public interface RemoveListener {
}
