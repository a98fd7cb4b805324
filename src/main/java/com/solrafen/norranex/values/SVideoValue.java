/*
 * Video value that adds a thumbnail to the file value. Its toJson "value" is a nested object with
 * mediaUrl taken from getPath and thumbnailUrl taken from the thumbnail, where a null in either is
 * written as "".
 */
package com.solrafen.norranex.values;

import org.json.JSONException;
import org.json.JSONObject;

public class SVideoValue extends SFileValue {

    private static final long serialVersionUID = 6529671376407067896L;


    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        JSONObject valueObj = new JSONObject();
        valueObj.put("mediaUrl", getPath() != null ? getPath() : "");
        valueObj.put("thumbnailUrl", getThumbnail() != null ? getThumbnail() : "");
        jsonObject.put("value", valueObj);
    }

    private String thumbnail;

    /**
     * Copies the thumbnail first, then hands the rest of the copying to super.copyTo.
     */
    protected final void copyTo(SVideoValue newInstance) {
        newInstance.thumbnail = thumbnail;
        super.copyTo(newInstance);
    }

    public static SVideoValue createEmpty() {
        SVideoValue value = new SVideoValue();
        value.setEmpty(true);
        return value;
    }


    public SVideoValue() {
        super();
    }

    public SVideoValue(String aControlID) {
        super(aControlID);
    }

    /**
     * Returns an SVideoValue built through copyTo, so the thumbnail is kept under the new control
     * id.
     */
    public @Override
    SVideoValue clone(String newControlId) {
        SVideoValue newInstance = new SVideoValue();
        copyTo(newInstance);
        newInstance.setControlId(newControlId);
        return newInstance;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

}
