/*
 * Builds presenters for rows of a multi-line list entry, choosing which form controls a row shows.
 * The constructor keeps only the FormInput controls, sorts them with OrderComparator, and records
 * up to three text-like control ids with a line count for each, plus at most one image-like
 * control id. createPresenter then passes the same line counts to a new MultilineItemView and the
 * same ids to a MultilineItemPresenter. Because both lists are filled only in the constructor,
 * every presenter made by one factory shows the same controls in the same slots.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.factories;

import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;

import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.ui.view.MultilineEntry.itemviews.MultilineItemView;
import com.solrafen.norranex.ui.view.MultilineEntry.presenters.ItemPresenter;
import com.solrafen.norranex.ui.view.MultilineEntry.presenters.MultilineItemPresenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MultilineItemFactory implements ItemFactory {
    private final int foregroundColor;
    private final int dimForegroundColor;
    private final Typeface typeface;
    /**
     * Template background; the view makes its own copy from this for each row and for each delete
     * button.
     */
    private StateListDrawable backgroundDrawable;
    /**
     * Stays null when no image-like control exists, which makes the presenter report a null URL
     * and the view skip the image.
     */
    private String imageControlId = null;
    private List<String> textControlsIds = new ArrayList<>();
    /**
     * Parallel to textControlsIds: entry i holds the number of lines for the control whose id is
     * at index i.
     */
    private List<Integer> countLinesInText = new ArrayList<>();

    public MultilineItemFactory(List<Control> controls, int foregroundColor, final Typeface typeface, StateListDrawable backgroundDrawable, int dimForegroundColor) {
        this.foregroundColor = foregroundColor;
        this.dimForegroundColor = dimForegroundColor;
        this.typeface = typeface;
        this.backgroundDrawable = backgroundDrawable;
        List<FormInput> formInputList = FluentIterable.from(controls)
            .filter(FormInput.class)
            .toSortedList(new OrderComparator());
        addControls(formInputList);
    }

    // Picks up to three text controls and the first image control, in sorted order.
    private void addControls(List<FormInput> formInputList) {
        // Both flags are recomputed after each control, so a text control met after three are
        // taken falls through to the image check, which it cannot match. Example: sorted [Text,
        // Photo, Datetime, Calculated, Video] takes Text, Datetime and Calculated as text and
        // Photo as the image, then stops before Video.
        boolean threeLines = false;
        boolean image = false;
        for (FormInput control : formInputList) {
            if (!threeLines && isTextInput(control)) {
                int countLines = getCountLines(control);
                countLinesInText.add(countLines);
                textControlsIds.add(control.getControlId());
            } else if (!image && isImageInput(control)) {
                imageControlId = control.getControlId();
            }
            threeLines = 3 <= textControlsIds.size();
            image = imageControlId != null;
            if (image && threeLines) break;
        }

    }

    private boolean isTextInput(FormInput control) {
        return control instanceof MultipleChoiceList
            || control instanceof DatetimeInput
            || control instanceof CalculatedField
            || control instanceof TextInput;
    }

    private int getCountLines(FormInput control) {
        if (control instanceof TextInput) {
            // A scrollable TextInput gets a two-line slot; every other text-like control gets one
            // line.
            return ((TextInput) control).isScrollable() ? 2 : 1;
        }
        return 1;
    }

    private boolean isImageInput(FormInput control) {
        return control instanceof PhotoInput
            || control instanceof ChartControl
            || control instanceof CodeInput
            || control instanceof LocationInput
            || control instanceof DrawingInput
            || control instanceof VideoInput
            || control instanceof MultiplePhotoInput;
    }

    public ItemPresenter createPresenter(ViewGroup parent) {
        MultilineItemView itemView = new MultilineItemView(parent, countLinesInText, foregroundColor, typeface, backgroundDrawable, dimForegroundColor);
        return new MultilineItemPresenter(itemView, textControlsIds, imageControlId);
    }

    // Required controls first, then by ascending order.
    private static class OrderComparator implements Comparator<FormInput> {
        /**
         * Required beats order, so a required control with order 5 sorts before an optional
         * control with order 1. Using < and == instead of subtracting the orders keeps int
         * overflow out of the result.
         */
        public int compare(FormInput lhs, FormInput rhs) {
            int lOrder = lhs.getOrder();
            int rOrder = rhs.getOrder();
            boolean lRequired = lhs.isRequired();
            boolean rRequired = rhs.isRequired();
            return lRequired == rRequired
                ? (
                lOrder < rOrder
                    ? -1
                    : (
                    lOrder == rOrder
                        ? 0
                        : 1
                )
            )
                : (
                lRequired
                    ? -1
                    : 1
            );
        }
    }
}
