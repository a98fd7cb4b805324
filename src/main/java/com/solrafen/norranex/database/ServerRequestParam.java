/*
 * Pairs the configured value source with the value that is sent: both can be changed after
 * construction, while the name and the required flag are fixed there, and isReady checks the value
 * against that flag.
 */
package com.solrafen.norranex.database;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * A named parameter sent with a data-source select. The value source is the configured text,
 * which may be a "<tag>" to fill from the form; the value is what gets sent.
 */
public class ServerRequestParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String valueSource;
    private boolean required;
    private String value;

    public ServerRequestParam(String name, String valueSource, boolean required) {
        this.name = name;
        this.valueSource = valueSource;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public boolean isRequired() {
        return required;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * An optional param is always ready; a required one needs a value.
     */
    public boolean isReady() {
        // Only null or empty fails, so a required value of a single space counts as ready.
        return !required || StringUtils.isNotEmpty(value);
    }
}
