/*
 * Holds a form's child values keyed by control id, with an edit mode, a recalculation flag, a
 * datasource item and a parent control id. Lookups and containment checks work on the child map,
 * and the recursive variants descend into children that are themselves forms. Cloning copies each
 * child through its own clone, so nested forms are copied too. toString joins the text of the
 * children that the config marks as form inputs.
 */
package com.solrafen.norranex.values;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.database.DatasourceItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SFormValue extends SValue implements Serializable {

    private static final long serialVersionUID = -4419973875388733133L;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;

    private int mode = MODE_DEFAULT;

    @JsonIgnore
    private DatasourceItem datasourceItem = DatasourceItem.createEmpty();
    private String parentControlId ="";

    /**
     * Public, starts true for every new form, and is copied as is by copyTo.
     */
    public boolean needRecalculate=true;

    /**
     * Holds one entry per control id, so adding a value whose id is already present replaces the
     * old one.
     */
    private final Map<String, SValue> values = Collections.synchronizedMap(new HashMap<String, SValue>());

    public SFormValue(String controlId) {
        super(controlId);
    }

    /**
     * Children are cloned one by one under their own ids, so the copy shares no child values with
     * the source. The datasource item, however, is shared by reference.
     */
    protected final void copyTo(SFormValue clone) {
        super.copyTo(clone);
        clone.mode = this.mode;
        clone.needRecalculate = this.needRecalculate;
        clone.values.clear();
        for (SValue value : this.values.values()) {
            clone.values.put(value.getControlId(), value.clone(value.getControlId()));
        }
        clone.datasourceItem = this.datasourceItem;
        clone.parentControlId = this.parentControlId;
    }

    public SFormValue() {
        this("");
    }

    /**
     * Searches depth-first: each child's id is checked before its nested form is searched, and the
     * first hit stops the walk. controlId must be non-null, because it is the receiver of equals.
     */
    public boolean containsValueForControl(String controlId) {
        boolean result = false;
        for (SValue subValue : values.values()) {
            if (controlId.equals(subValue.getControlId())) {
                result = true;
                break;
            }
            boolean isParentForm = subValue instanceof SFormValue;
            if(isParentForm){
                SFormValue parentFormValue = (SFormValue)subValue;
                if(parentFormValue.containsValueForControl(controlId)){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public void addControlValue(SValue value) {
        if (value == null) {
            return;
        }
        values.put(value.getControlId(), value);
    }

    public void addControlValues(Collection<SValue> values) {
        for(SValue value : values) {
            addControlValue(value);
        }
    }

    /**
     * Returns a read-only snapshot in the map's iteration order, which a HashMap does not fix.
     * Later changes to the form do not show up in a list already handed out.
     */
    public List<SValue> getValues() {
        return Collections.unmodifiableList(new ArrayList<SValue>(values.values()));
    }

    @Override
    public boolean isEmpty() {
        // Counts children only, so a form holding only empty child values still reports non-empty.
        return values == null || values.isEmpty();
    }

    /**
     * Merges into the existing map without clearing it, so children missing from the list are
     * kept.
     */
    public void setValues(List<SValue> values) {
        for (SValue value : values) {
            this.values.put(value.getControlId(), value);
        }
    }

    public void clearValues() {
        values.clear();
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public SValue getValueByControlId(String controlId) {
        return getValueByControlId(controlId, false);
    }

    /**
     * The recursive lookup searches nested forms depth-first when the id is not held directly by
     * this form.
     */
    public SValue getValueByControlId(String controlId, boolean recursive) {
        SValue result = values.get(controlId);
        if(recursive && result == null) {
            // Walks a snapshot of the children; the first nested form that yields a match wins and
            // the search stops there.
            for (SValue subValue : getValues()) {
                if (subValue instanceof SFormValue) {
                    result = ((SFormValue) subValue).getValueByControlId(controlId, true);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    public SValue removeValueByControlId(String controlId) {
        SValue value = values.remove(controlId);
        if(value instanceof SFormValue) {
           value = ((SFormValue) value).removeValueByControlId(controlId);
        }
        return value;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public SFormValue clone(String defaultControlId) {
        SFormValue result = new SFormValue();
        copyTo(result);
        result.setControlId(defaultControlId);
        return result;
    }

    @Override
    public String toString() {
        Config config = NorranexApplication.getConfig();
        if(config == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        // A child contributes only if it is non-empty, enabled and has non-blank text, and its
        // control in the config is a FormInput. For example, children with texts A, blank and B
        // give A, B in iteration order.
        for (SValue subValue : getValues()) {
            if(subValue.isEmpty()) {
                continue;
            }
            if(!subValue.isEnabled()) {
                continue;
            }
            String value = subValue.getTextValue();
            if(StringUtils.isBlank(value)) {
                continue;
            }
            if (!(config.getControlById(subValue.getControlId()) instanceof FormInput)) {
                continue;
            }
            sb.append(subValue.getTextValue());
            sb.append(", ");
        }
        // Drops the trailing separator. With no contributing child the builder is empty and
        // nothing is removed.
        if (sb.length() > 2) {
            sb.delete(sb.length()-2, sb.length());
        }

        return sb.toString();
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }
}
