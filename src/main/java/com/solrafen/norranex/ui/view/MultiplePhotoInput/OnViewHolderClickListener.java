/*
 * Reports a tap on a photo cell by its position only.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

/**
 * Hears a tap on a photo cell, with the cell's adapter position.
 */
interface OnViewHolderClickListener {
    void onViewHolderClick(int position);
}
