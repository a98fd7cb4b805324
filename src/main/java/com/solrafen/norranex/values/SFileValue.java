/*
 * Base for values backed by a file path; equality, hashing, text and JSON output all derive from
 * that path.
 */
package com.solrafen.norranex.values;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SFileValue extends SValue {
    private static final long serialVersionUID = -9070424222514367102L;

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    protected final void copyTo(SFileValue clone) {
        super.copyTo(clone);
        clone.path = this.path;
    }

    public SFileValue() {
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    /**
     * Only the concrete class and the path are compared, so two values with different control ids
     * but the same path are equal. hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SFileValue that = (SFileValue) o;

        if (path != null ? !path.equals(that.path) : that.path != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String getTextValue() {
        String result = super.getTextValue();
        // Falls back from the parent's text to the path, then to an empty string, so the result is
        // never null.
        return StringUtils.isNotEmpty(result) ? result : path!=null ? path : "";
    }

    @Override
    protected void addValueFieldToJSON(JSONObject instance) throws JSONException {
        instance.put("value", getPath());
    }
}
