/*
 * Shows a list of locations on a map as a form control value and reports each new value to a
 * listener. `setValue` stores the value and notifies the listener if it wants updates. It then
 * hands the same value to `MapView.setMapData`, which redraws the map. `createView` only copies
 * the control id; the data arrives later through `setValue`.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.config.controls.MapButton;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SLocationListValue;

public class MapLocationView extends MapView implements SView<SLocationListValue> {
    private SLocationListValue value;
    /**
     * Starts as `SViewListener.DUMMY`, so `setValue` can call the listener before
     * `setSViewListener` is ever called.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    public MapLocationView(Context context) {
        super(context);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SLocationListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SLocationListValue value) {
        // Null is accepted here. It clears the map data, so the next redraw shows only the
        // current-location marker.
        this.value = value;
        // The listener sees the new value before the map is redrawn.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
        setMapData(value);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    public static SView createView(Context context, MapButton mapButton) {
        SView<SLocationListValue> view = new MapLocationView(context);
        view.setControlId(mapButton.getControlId());
        return view;
    }
}
