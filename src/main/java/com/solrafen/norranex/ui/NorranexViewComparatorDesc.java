/*
 * Needs every view's layout params to be ExpandableAbsoluteLayout ones. setMoveOffsets replaces
 * the map of offsets, keyed by control id, that every later comparison reads.
 */
package com.solrafen.norranex.ui;

import android.view.View;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.ui.view.SView;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders laid-out views by their bottom edge, the lowest on the page first: the scaled top, plus the offset the
 * view was moved by, plus its height.
 */
public class NorranexViewComparatorDesc implements Comparator<SView> {

    private Map<String, Double> moveOffsets = new HashMap<>();

    public void setMoveOffsets(Map<String, Double> moveOffsets) {
        this.moveOffsets = moveOffsets;
    }

    @Override
    public int compare(SView view1, SView view2) {
        // The arguments are swapped so that the view with the larger bottom sorts first.
        return Double.compare(getBottom(view2), getBottom(view1));
    }

    private double getBottom(SView view) {
        View v = (View) view;
        NorranexFrame frame = ((ExpandableAbsoluteLayout.LayoutParams) v.getLayoutParams()).getOriginalFrame();
        double top = frame.getTop();
        // Without a NorranexContext, the unscaled design top is used.
        if (v.getContext() instanceof NorranexContext) {
            top = ((NorranexContext) v.getContext()).getNorranexFrame(frame).getTop();
        }
        Double offset = moveOffsets.get(view.getControlId());
        // A view with no offset entry counts as unmoved. For example, a scaled top of 300, an
        // offset of 50 and a layout height of 100 give a bottom of 450.
        return top + (offset != null ? offset : 0) + v.getLayoutParams().height;
    }
}
