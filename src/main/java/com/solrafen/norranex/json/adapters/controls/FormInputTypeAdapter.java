/*
 * Intermediate adapter for FormInput controls that reads the required flag, parameter name and
 * auto-fill flag, leaving control creation to subclasses. A subclass passes keys it does not know
 * to super.readControl, so these three keys are checked only after its own cases miss.
 */
package com.solrafen.norranex.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.solrafen.norranex.config.controls.FormInput;

import java.io.IOException;

abstract class FormInputTypeAdapter<CONTROL extends FormInput> extends BaseControlTypeAdapter<CONTROL> {

    private static final String NAME_REQUIRED = "required";
    private static final String NAME_PARAMETER_NAME = "parameterName";
    private static final String NAME_ENABLE_AUTO_FILL = "enableAutoFill";

    FormInputTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected boolean readControl(String name, JsonReader in, CONTROL control) throws IOException {
        switch (name) {
            case NAME_REQUIRED:
                control.setRequired(Boolean.TRUE.equals(getGson().fromJson(in, boolean.class)));
                break;
            case NAME_PARAMETER_NAME:
                control.setParameterName(in.nextString());
                break;
            case NAME_ENABLE_AUTO_FILL:
                control.setEnableAutoFill(Boolean.TRUE.equals(getGson().fromJson(in, boolean.class)));
                break;
            default:
                // False hands the key back to the base loop, which skips the value.
                return false;
        }

        return true;

    }

}
