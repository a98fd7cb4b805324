/*
 * Serializes a Relationship into a flat JSON object for Gson to write. The enum type is turned
 * into its wire string by getTypeValue. The parent and child sides, each a data source id, an id
 * field and a label field, are written under the "current" and "related" key prefixes, followed by
 * the junction table id.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.relationship.Relationship;

import java.io.IOException;

/**
 * Write-only adapter: a relationship is written with the keys Relationship.ParseFromJson reads,
 * the parent as "current" and the child as "related".
 */
class RelationshipTypeAdapter extends TypeAdapter<Relationship> {

    @Override
    public void write(JsonWriter out, Relationship value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("id").value(value.getId());
        // The type is written through getTypeValue, not by enum name, so MANY_TO_MANY goes out as
        // "ManyToMany" rather than "MANY_TO_MANY".
        out.name("type").value(getTypeValue(value.getType()));
        out.name("name").value(value.getName());
        out.name("currentDsId").value(value.getParentDataSourceId());
        out.name("currentIdField").value(value.getParentIdField());
        out.name("currentLabelField").value(value.getParentLabelField());
        out.name("relatedDsId").value(value.getChildDataSourceId());
        out.name("relatedIdField").value(value.getChildIdField());
        out.name("relatedLabelField").value(value.getChildLabelField());
        out.name("junctionTableId").value(value.getJunctionTableId());
        out.endObject();
    }

    /**
     * The wire strings Relationship.Type.resolveType matches; a missing type is written as null.
     */
    private String getTypeValue(Relationship.Type type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case ONE_TO_MANY:
                return "OneToMany";
            case MANY_TO_MANY:
                return "ManyToMany";
            case ONE_TO_ONE:
            // ONE_TO_ONE and any constant not listed above both fall through to "OneToOne", so a
            // type the switch does not name is written as one-to-one.
            default:
                return "OneToOne";
        }
    }

    @Override
    public Relationship read(JsonReader in) throws IOException {
        return null;
    }

}
