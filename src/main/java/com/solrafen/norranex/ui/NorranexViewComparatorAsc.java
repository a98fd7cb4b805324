/*
 * Compares views by the unscaled original frames kept in their ExpandableAbsoluteLayout layout
 * params. Both views must therefore be laid out in that layout, or the casts throw.
 */
package com.solrafen.norranex.ui;

import android.view.View;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.ui.view.SView;

import java.util.Comparator;

/**
 * Orders the views of an ExpandableAbsoluteLayout top to bottom by their design frames, then left to
 * right, then by control id.
 */
public class NorranexViewComparatorAsc implements Comparator<SView> {

    @Override
    public int compare(SView view1, SView view2) {
        NorranexFrame frame1 = ((ExpandableAbsoluteLayout.LayoutParams) ((View) view1).getLayoutParams()).getOriginalFrame();
        NorranexFrame frame2 = ((ExpandableAbsoluteLayout.LayoutParams) ((View) view2).getLayoutParams()).getOriginalFrame();
        int result = Double.compare(frame1.getTop(), frame2.getTop());
        if (result == 0) {
            result = Double.compare(frame1.getLeft(), frame2.getLeft());
        }
        if (result == 0) {
            // String.valueOf turns a null id into the text "null" instead of throwing. Ids compare
            // as text, so "10" sorts before "9".
            result = String.valueOf(view1.getControlId()).compareTo(String.valueOf(view2.getControlId()));
        }
        return result;
    }
}
