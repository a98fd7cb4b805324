/*
 * Holds a numeric form value as a BigDecimal, parsed from text with US number rules and printed
 * back in plain notation. setTextValue keeps the value and the inherited empty flag in step.
 * toString returns empty text whenever that flag is set, so getTextValue gives "" both for empty
 * input and for parse failures.
 */
package com.solrafen.norranex.values;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SNumericValue extends SValue {
    protected final void copyTo(SNumericValue target) {
        super.copyTo(target);
        target.value = this.value;
    }

    private static final long serialVersionUID = 1613786251068622913L;
    /**
     * Null until setTextValue runs. After that it is never null, because every branch assigns at
     * least BigDecimal.ZERO.
     */
    private BigDecimal value;

    public SNumericValue(String controlId) {
        super(controlId);
    }

    public SNumericValue(){
        this("");
    }

    public BigDecimal decimalValue() {
        return value;
    }

    public Double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public String getTextValue() {
        return toString();
    }

    @Override
    public void setTextValue(String valueString) {
        try {
            if (StringUtils.isEmpty(valueString)) {
                value = BigDecimal.ZERO;
                setEmpty(true);
            } else {
                // US grouping and decimal symbols apply whatever the device locale is.
                // setParseBigDecimal makes parse return a BigDecimal instead of a double, so
                // "1,234.50" becomes exactly 1234.50.
                DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                df.setParseBigDecimal(true);
                value = (BigDecimal) df.parse(valueString);
                setEmpty(false);
            }
        } catch (Exception e) {
            Timber.e(e);
            value = BigDecimal.ZERO;
            setEmpty(true);
        }
    }

    @Override
    public SNumericValue clone(String newControlId) {
        SNumericValue clone = new SNumericValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }

    public static SNumericValue createEmpty() {
        SNumericValue val = new SNumericValue();
        val.setEmpty(true);
        return val;
    }

    @Override
    public String toString() {
        if (value != null && !isEmpty()) {
            // toPlainString avoids exponent notation, so 1E+3 prints as 1000.
            return value.toPlainString();
        } else {
            return "";
        }
    }
}
