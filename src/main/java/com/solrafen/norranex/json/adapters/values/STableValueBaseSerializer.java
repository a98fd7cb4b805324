/*
 * Base for table-valued serializers: it keeps the Gson that subclasses use to write nested cell
 * values and renames the base value key to values.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.Gson;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.STableValueBase;

public abstract class STableValueBaseSerializer<T extends STableValueBase> extends SValueSerializerBase<T> {

    protected Gson gson;

    public STableValueBaseSerializer(UniversalForm control, Gson gson) {
        super(control);
        this.gson = gson;
    }

    @Override
    protected String getValueTag(T value) {
        return "values";
    }
}
