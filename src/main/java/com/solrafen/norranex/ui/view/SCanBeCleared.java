/*
 * Declares clear(); SDateInputView implements it by marking its value empty.
 */
package com.solrafen.norranex.ui.view;

/**
 * A control that the form's Clear empties.
 */
public interface SCanBeCleared {
    void clear();
}
