/*
 * Holds the app's single Jackson ObjectMapper, created lazily on first use and configured once in
 * its private constructor. Property detection is narrowed to fields of any visibility. Default
 * typing is turned on with a validator that only accepts subtypes from the app's own package,
 * java.util, java.math, SparseArray and arrays.
 */
package com.solrafen.norranex.json.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

/**
 * The one Jackson mapper of the app, used to store a form's config with its queued submission and
 * read it back. Objects are written field by field, whatever getters and setters they have, so a
 * control comes back with the state it was stored with; unknown properties are skipped. A form's
 * controls sit in lists and fields of interface or base types, so the class of every value of a
 * non-final type is written with it and used to read it back.
 */
public class NorranexObjectMapper extends ObjectMapper {

    /**
     * Built on the first getInstance call and then shared by every caller.
     */
    private static NorranexObjectMapper instance;

    /**
     * synchronized, so two threads making the first call at the same time still get one shared
     * mapper.
     */
    public static synchronized NorranexObjectMapper getInstance() {
        if (instance == null) {
            instance = new NorranexObjectMapper();
        }
        return instance;
    }

    private NorranexObjectMapper() {
        // Getters, setters, creators and is-getters are all switched off first; the next line then
        // turns on fields alone, whether private or public.
        setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Without this, writing an object that has no fields would throw instead of producing {}.
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // NON_FINAL writes class information with every value of a non-final type, while final
        // types such as String go without it. When reading, a class name outside the allowed
        // prefixes, SparseArray or arrays fails instead of being created.
        activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
                .allowIfSubType("com.solrafen.norranex.")
                .allowIfSubType("java.util.")
                .allowIfSubType("java.math.")
                .allowIfSubType(android.util.SparseArray.class)
                .allowIfSubTypeIsArray()
                .build(), DefaultTyping.NON_FINAL);
    }
}
