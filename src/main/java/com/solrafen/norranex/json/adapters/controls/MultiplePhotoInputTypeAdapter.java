/*
 * Reads the keys specific to a MultiplePhotoInput control, then falls back to FormInputTypeAdapter
 * for the form keys; that adapter in turn leaves anything else to the base loop to skip. Image
 * source, resolution and permissions are kept as raw integers. Default values are decoded by the
 * shared Gson as a list of photo items.
 */
package com.solrafen.norranex.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.values.SPhotoSetValue;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class MultiplePhotoInputTypeAdapter extends FormInputTypeAdapter<MultiplePhotoInput> {

    private static final String NAME_ALLOWED_IMAGE_SOURCE = "allowedImageSource";
    public static final String NAME_RESOLUTION = "resolution";
    private static final String NAME_DEFAULT_VALUES = "defaultValues";
    private static final String NAME_ALLOW_MEMOS = "allowMemos";
    private static final String NAME_PERMISSIONS = "permissions";

    public MultiplePhotoInputTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected MultiplePhotoInput createControl() {
        return new MultiplePhotoInput();
    }

    @Override
    protected boolean readControl(String name, JsonReader in, MultiplePhotoInput control) throws IOException {
        switch (name) {
            case NAME_ALLOWED_IMAGE_SOURCE:
                control.setAllowedActions(in.nextInt());
                break;
            case NAME_RESOLUTION:
                control.setResolution(in.nextInt());
                break;
            case NAME_ALLOW_MEMOS:
                control.setAllowMemos(Boolean.TRUE.equals(getGson().fromJson(in, boolean.class)));
                break;
            case NAME_DEFAULT_VALUES:
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // PhotoItem objects rather than untyped maps.
                Type type = new TypeToken<ArrayList<SPhotoSetValue.PhotoItem>>() {
                }.getType();
                control.setDefaultValues(getGson().fromJson(in, type));
                break;
            case NAME_PERMISSIONS:
                control.setPermissions(in.nextInt());
                break;
            case "inputTheme":
                control.setInputThemeName(in.nextString());
                break;
            default:
                // Delegating instead of returning false lets required, parameterName and
                // enableAutoFill be read for this control as well.
                return super.readControl(name, in, control);
        }

        return true;
    }
}
