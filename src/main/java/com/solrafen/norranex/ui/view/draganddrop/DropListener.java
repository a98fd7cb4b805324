/*
 * Callback given the old and new row positions of a drop.
 */
package com.solrafen.norranex.ui.view.draganddrop;

/**
 * Told when a dragged row of a list is dropped at another position.
 */
public interface DropListener {

    void onDrop(int from, int to);
}
