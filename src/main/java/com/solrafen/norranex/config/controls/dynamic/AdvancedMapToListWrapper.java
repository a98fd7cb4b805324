package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControlBase;
import com.solrafen.norranex.config.controls.AdvancedListControl;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.FormInput;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import timber.log.Timber;

/**
 * The list form of an advanced map: the map's rows as a full-screen list, each row laid out like
 * the map's annotation view. Its id is the map's id with "_list".
 */
public class AdvancedMapToListWrapper extends AdvancedListControl implements DynamicControl {
    private final AdvancedMapControl mapControl;
    private boolean isInit = false;

    public AdvancedMapToListWrapper(AdvancedMapControl mapControl) {
        super(mapControl);
        this.mapControl = mapControl;
        setControlId(mapControl.getControlId() + "_list");
    }

    /**
     * The map's settings are taken on first use, after the parser has finished the map (its add,
     * update and detail forms).
     */
    @Override
    public Control getControl(Config config) {
        if (!isInit) {
            init();
            isInit = true;
        }
        return this;
    }

    /**
     * Takes every list setting the map read from its JSON (data source, search, sort, permissions,
     * forms), then the annotation view as the row.
     */
    private void init() {
        String controlId = getControlId();
        copyFields(AdvancedControlBase.class);
        copyFields(FormInput.class);
        setControlId(controlId);
        setControlType(ControlType.FULL_SCREEN);
        if (mapControl.getAnnotationControls() != null) {
            setCellControls(mapControl.getAnnotationControls());
            setCellViewHeight(mapControl.getAnnotationHeight());
            setCellViewWidth(mapControl.getAnnotationWidth());
        }
    }

    private void copyFields(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                field.set(this, field.get(mapControl));
            } catch (IllegalAccessException e) {
                Timber.e(e, "Cannot copy %s of the map", field.getName());
            }
        }
    }
}
