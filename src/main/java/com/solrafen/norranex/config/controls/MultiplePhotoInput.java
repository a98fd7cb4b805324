/*
 * Holds the settings of a photo-set input: a theme name, a list of default photo items and a
 * permissions bitmask. Three checks each test one flag in that mask.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.values.SPhotoSetValue;

import java.util.List;

public class MultiplePhotoInput extends BasePhotoInput {
    private String inputThemeName;
    private List<SPhotoSetValue.PhotoItem> defaultValues;

    /**
     * Bit flags: 2 allows edit, 4 allows delete and 8 allows share, so a value of 6 grants edit
     * and delete but not share.
     */
    private int permissions;

    public String getInputThemeName() {
        return inputThemeName;
    }

    public void setInputThemeName(String inputThemeName) {
        this.inputThemeName = inputThemeName;
    }

    public List<SPhotoSetValue.PhotoItem> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<SPhotoSetValue.PhotoItem> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public boolean hasDeletePermission() {
        return isPermissionAllowed(4);
    }

    public boolean hasEditPermission() {
        return isPermissionAllowed(2);
    }

    public boolean hasSharePermission() {
        return isPermissionAllowed(8);
    }

    /**
     * Every bit of the required mask must be set; for a single-bit mask this tests just that bit,
     * so 6 & 4 == 4 is true.
     */
    private boolean isPermissionAllowed(int requiredPermission) {
        return (this.getPermissions() & requiredPermission) == requiredPermission;
    }
}
