/*
 * Holds one link between two data sources: a parent side and a child side, each given by a data
 * source id, an id field and a label field, plus a type, a name and an optional junction table id.
 * Instances come either from a Gson JsonObject through ParseFromJson or from an Android Parcel
 * through CREATOR and readFromParcel. writeToParcel emits the same fields in the order
 * readFromParcel consumes them. Both the JSON path and the parcel path turn the type string into a
 * constant with Type.resolveType.
 */
package com.solrafen.norranex.database.relationship;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class Relationship implements Parcelable {

    /**
     * Maps the JSON keys named "current*" to the parent side and "related*" to the child side.
     * Every key except junctionTableId is read without a presence check, so a missing key makes
     * json.get return null and the chained getAs call throws NullPointerException. An unrecognised
     * type string becomes ONE_TO_ONE.
     */
    public static Relationship ParseFromJson(JsonObject json) {
        Relationship relationship = new Relationship();

        relationship.setId(json.get("id").getAsString());
        relationship.setType(Relationship.Type.resolveType(json.get("type").getAsString()));
        relationship.setName(json.get("name").getAsString());

        relationship.setParentDataSourceId(json.get("currentDsId").getAsInt());
        relationship.setParentIdField(json.get("currentIdField").getAsString());
        relationship.setParentLabelField(json.get("currentLabelField").getAsString());

        relationship.setChildDataSourceId(json.get("relatedDsId").getAsInt());
        relationship.setChildIdField(json.get("relatedIdField").getAsString());
        relationship.setChildLabelField(json.get("relatedLabelField").getAsString());

        // Only the absence of the key is checked here; when it is absent, junctionTableId keeps
        // its default of 0.
        if (json.get("junctionTableId") != null) {
            relationship.setJunctionTableId(json.get("junctionTableId").getAsInt());
        }

        return relationship;
    }

    /**
     * Strings default to "" so a freshly constructed instance holds no null strings until a setter
     * or readFromParcel assigns one.
     */
    private String id = "";

    /**
     * Has no default and must be set before writeToParcel, which reads type.value.
     */
    private Type type;

    private int parentDataSourceId;

    private String parentIdField = "";

    private int childDataSourceId;

    private String childIdField = "";

    private String parentLabelField = "";

    private String childLabelField = "";

    private String name = "";

    private int junctionTableId;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setParentIdField(String parentIdField) {
        this.parentIdField = parentIdField;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public void setChildIdField(String childIdField) {
        this.childIdField = childIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public void setParentLabelField(String parentLabelField) {
        this.parentLabelField = parentLabelField;
    }

    public String getParentLabelField() {
        return parentLabelField;
    }

    public void setChildLabelField(String childLabelField) {
        this.childLabelField = childLabelField;
    }

    public String getChildLabelField() {
        return childLabelField;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public void setParentDataSourceId(int parentDataSourceId) {
        this.parentDataSourceId = parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public void setChildDataSourceId(int childDataSourceId) {
        this.childDataSourceId = childDataSourceId;
    }

    public int getJunctionTableId() {
        return junctionTableId;
    }

    public void setJunctionTableId(int junctionTableId) {
        this.junctionTableId = junctionTableId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the parcel format and must match readFromParcel field for field;
        // moving one write shifts every value read after it. The type travels as its string, not
        // its ordinal.
        out.writeString(id);
        out.writeString(type.value);
        out.writeInt(parentDataSourceId);
        out.writeString(parentIdField);
        out.writeInt(childDataSourceId);
        out.writeString(childIdField);
        out.writeString(parentLabelField);
        out.writeString(childLabelField);
        out.writeString(name);
        out.writeInt(junctionTableId);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them and overwrites all of them,
     * including type, which resolveType maps back to a constant.
     */
    public void readFromParcel(Parcel in) {
        id = in.readString();
        type = Type.resolveType(in.readString());
        parentDataSourceId = in.readInt();
        parentIdField = in.readString();
        childDataSourceId = in.readInt();
        childIdField = in.readString();
        parentLabelField = in.readString();
        childLabelField = in.readString();
        name = in.readString();
        junctionTableId = in.readInt();
    }

    /**
     * Android uses this static field to rebuild Relationship objects from a Parcel;
     * createFromParcel fills a new instance through readFromParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Relationship createFromParcel(Parcel in) {
            Relationship entry = new Relationship();
            entry.readFromParcel(in);
            return entry;
        }

        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };

    /**
     * Each constant carries the string used for it in JSON and in parcels, for example
     * "ManyToMany" for MANY_TO_MANY.
     */
    public enum Type {
        ONE_TO_ONE("OneToOne"),
        ONE_TO_MANY("OneToMany"),
        MANY_TO_MANY("ManyToMany");

        private String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Scans the constants and compares strings exactly and case-sensitively. Any input that
         * matches none of them, null included, falls back to ONE_TO_ONE, so "oneToMany" yields
         * ONE_TO_ONE.
         */
        public static Type resolveType(String val) {
            for (Type item : values()) {
                if (item.value.equals(val)) {
                    return item;
                }
            }

            return Type.ONE_TO_ONE;
        }
    }
}
