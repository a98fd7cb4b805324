/*
 * Gson factory that picks the serializer for each form value class when a form's values are turned
 * into JSON. Each factory is built for one UniversalForm and hands that control to every
 * serializer it creates. The checks run from the most specific class down, and the first
 * isAssignableFrom match wins. Any other SValue gets the general SValueSerializer.
 */
package com.solrafen.norranex.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.json.adapters.values.SBooleanValueSerializer;
import com.solrafen.norranex.json.adapters.values.SCodeValueSerializer;
import com.solrafen.norranex.json.adapters.values.SFileValueSerializer;
import com.solrafen.norranex.json.adapters.values.SFormValueSerializer;
import com.solrafen.norranex.json.adapters.values.SLocationValueSerializer;
import com.solrafen.norranex.json.adapters.values.SPhotoSetValueSerializer;
import com.solrafen.norranex.json.adapters.values.STableInputValueSerializer;
import com.solrafen.norranex.json.adapters.values.STableSelectionValueSerializer;
import com.solrafen.norranex.json.adapters.values.SValueSerializer;
import com.solrafen.norranex.json.adapters.values.SVideoValueSerializer;
import com.solrafen.norranex.values.SBooleanValue;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SPhotoSetValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

/**
 * Picks the serializer for each value class of a submitted form. The most specific classes come
 * first, since location and code values are file values too and every value is an SValue.
 */
public class SValueToJsonFactory implements TypeAdapterFactory {

    /**
     * Fixed for the life of the factory, so a Gson built with it serializes values for this one
     * form only.
     */
    private final UniversalForm formControl;

    public SValueToJsonFactory(UniversalForm formControl) {
        this.formControl = formControl;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Types that are not values return null, so Gson keeps its usual handling for them.
        if (!SValue.class.isAssignableFrom(rawType)) {
            return null;
        }
        if (SFormValue.class.isAssignableFrom(rawType)) {
            // The form, table selection and table input serializers also receive gson, so they can
            // serialize through it.
            return (TypeAdapter<T>) new SFormValueSerializer(formControl, gson);
        }
        if (STableSelectionValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new STableSelectionValueSerializer(formControl, gson);
        }
        if (STableInputValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new STableInputValueSerializer(formControl, gson);
        }
        if (SLocationValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SLocationValueSerializer(formControl);
        }
        if (SCodeValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SCodeValueSerializer(formControl);
        }
        // Because the first match wins, moving the SFileValue check above this one or above the
        // location and code checks would send those subclasses to SFileValueSerializer.
        if (SVideoValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SVideoValueSerializer(formControl);
        }
        if (SFileValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SFileValueSerializer(formControl);
        }
        if (SPhotoSetValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SPhotoSetValueSerializer(formControl);
        }
        if (SBooleanValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SBooleanValueSerializer(formControl);
        }
        // SValue itself and any value class not checked above fall through to the general
        // serializer.
        return (TypeAdapter<T>) new SValueSerializer(formControl);
    }
}
