/*
 * Turns a map control into a list inside a full-screen form. The constructor makes the list and
 * the form id. The first config lookup copies the map's settings onto the list by reflection and
 * gives it the map's annotation controls and size as its row. Only then does it set the form's
 * title and control.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControlBase;
import com.solrafen.norranex.config.controls.AdvancedListControl;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.UniversalFormControl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import timber.log.Timber;

/**
 * The list form of an advanced map: a full-screen form holding the map's rows as a list, each row
 * laid out like the map's annotation view. Its id is the map's id with "_list"; the list keeps the
 * map's id, as the lists of the other wrappers keep their input's.
 */
public class AdvancedMapToListWrapper extends UniversalFormControl implements DynamicControl {
    private transient AdvancedMapControl mapControl;
    private transient AdvancedListControl list;
    /**
     * Set only after init returns, so if init throws, the next lookup runs the whole copy again.
     */
    private boolean isInit = false;

    public AdvancedMapToListWrapper() {
    }

    public AdvancedMapToListWrapper(AdvancedMapControl mapControl) {
        this.mapControl = mapControl;
        list = new AdvancedListControl(mapControl);
        setControlType(ControlType.FULL_SCREEN);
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
        // Only fields declared directly on these two classes are copied, not those of their
        // superclasses or of the list's own class.
        copyFields(AdvancedControlBase.class);
        copyFields(FormInput.class);
        list.setControlType(ControlType.FULL_SCREEN);
        if (mapControl.getAnnotationControls() != null) {
            list.setCellControls(mapControl.getAnnotationControls());
            list.setCellViewHeight(mapControl.getAnnotationHeight());
            list.setCellViewWidth(mapControl.getAnnotationWidth());
        }
        setTitle(list.getListTitle());
        setControl(list);
    }

    private void copyFields(Class<?> type) {
        // Values are copied by reference, so list and map then share any object held in these
        // fields.
        for (Field field : type.getDeclaredFields()) {
            // Static fields belong to the class, not to either object, so there is nothing per
            // instance to copy.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                field.set(list, field.get(mapControl));
            } catch (IllegalAccessException e) {
                // A field that cannot be read or written is logged and skipped; the others are
                // still copied.
                Timber.e(e, "Cannot copy %s of the map", field.getName());
            }
        }
    }
}
