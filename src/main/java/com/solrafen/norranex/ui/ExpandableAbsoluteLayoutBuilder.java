/*
 * Builds an ExpandableAbsoluteLayout from a list of controls. Each control that passes
 * checkButtonOnAllowed and is not found invisible gets a view from the factory, plus a size spec
 * chosen from the view and control types, its frame and its hide-move flag. A failure on one
 * control is logged and skipped, so the rest still build. linkViews then runs once over the
 * id-to-view map.
 */
package com.solrafen.norranex.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.norranex.config.controls.AdvancedControlBase;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.mvpView.SimpleLabelViewContract;
import com.solrafen.norranex.ui.view.AbstractLayoutBuilder;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.MultilineEntry.MultilineEntryView;
import com.solrafen.norranex.ui.view.STableInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

class ExpandableAbsoluteLayoutBuilder extends AbstractLayoutBuilder {
    @Override
    public ViewGroup buildLayout(List<Control> controls, Context context, DatasourceItem dataHolder, boolean expandByKeyboardShow, SViewFactory viewFactory, LayoutBuilder.ViewCreatedListener createdListener) {
        Map<String, SView> mapControlToView = new HashMap<>();
        ExpandableAbsoluteLayout mainLayout = new ExpandableAbsoluteLayout(context);
        for (Control control : controls) {
            try {
                if (checkButtonOnAllowed(control) && !isInvisibleControl(control)) {
                    SView child = viewFactory.createView(control, dataHolder, expandByKeyboardShow);
                    // A null view is logged and its control is left out of both the layout and the
                    // map.
                    if (child == null) {
                        Timber.e("Cannot createDataHolder View");
                    } else {
                        // size spec: -1 default, -2 fill all, -3 auto height, -4 frame
                        int size;
                        // Label views follow their own auto-height flag before the control type is
                        // checked, so a label never gets fill-all or frame sizing.
                        if (child instanceof SimpleLabelViewContract) {
                            size = ((SimpleLabelViewContract) child).isAutoHeight() ? -3 : -1;
                        } else if (child instanceof MultilineEntryView || child instanceof STableInputView) {
                            size = -3;
                        } else {
                            // Fill-all wins over the other control checks, and map controls are
                            // kept out of frame sizing even when their type is FRAME.
                            if (ControlType.FULL_SCREEN.equals(control.getControlType())) {
                                size = -2;
                            } else if (!(control instanceof AdvancedMapControl) && control instanceof AdvancedControlBase
                                    && ControlType.FRAME.equals(control.getControlType())) {
                                size = -4;
                            } else if ((control instanceof TextInput) && ((TextInput) control).getAutoExtension()) {
                                size = -3;
                            } else {
                                size = -1;
                            }
                        }
                        mainLayout.addView(child, control.isAutoMoveIfHidden(), size, control.getFrame());
                        // A later control with the same id replaces the earlier one in this map,
                        // though both views stay in the layout.
                        mapControlToView.put(control.getControlId(), child);
                        if (createdListener != null) {
                            createdListener.onViewCreated(child);
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // Linking runs once all views exist; a failure is logged and the layout is still returned.
        try {
            linkViews(mapControlToView);
        } catch (Exception e) {
            Timber.e(e);
        }

        return mainLayout;
    }
}
