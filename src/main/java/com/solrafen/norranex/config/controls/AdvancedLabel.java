/*
 * Holds a label's display settings as plain fields with getters and setters. No parsing happens
 * here, so every value comes from whoever calls the setters.
 */
package com.solrafen.norranex.config.controls;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.themes.BackgroundLabelTheme;
import com.solrafen.norranex.config.themes.TextLabelTheme;

/**
 * Extends NorranexButton, so it carries the button's base state in addition to the label fields
 * below.
 */
public class AdvancedLabel extends NorranexButton implements HasFieldId {

    /**
     * The two theme fields carry Jackson's JsonIgnore, so Jackson serialization and
     * deserialization skip them and they are reached only through their accessors.
     */
    @JsonIgnore
    private TextLabelTheme textLabelTheme;

    @JsonIgnore
    private BackgroundLabelTheme backgroundLabelTheme;

    private int alignment;

    private boolean autoHeight;

    private boolean isHtml;

    /**
     * lines starts at 0 and text starts at null, and no setter here checks or clamps its value.
     */
    private int lines = 0;

    private boolean autoLink;

    private String text;

    /**
     * Starts at 1 rather than Java's default of 0.0.
     */
    private double alpha = 1;

    private boolean autoShrink;

    /**
     * Starts as FieldId.EMPTY, so getFieldId returns a non-null value unless setFieldId is given
     * null.
     */
    private FieldId fieldId = FieldId.EMPTY;

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setAutoShrink(boolean autoShrink) {
        this.autoShrink = autoShrink;
    }

    public boolean isAutoShrink() {
        return autoShrink;
    }


    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }

    public boolean isAutoLink() {
        return autoLink;
    }

    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public void setHtml(boolean isHtml) {
        this.isHtml = isHtml;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public TextLabelTheme getTextLabelTheme() {
        return textLabelTheme;
    }

    public void setTextLabelTheme(TextLabelTheme textLabelTheme) {
        this.textLabelTheme = textLabelTheme;
    }

    public BackgroundLabelTheme getBackgroundLabelTheme() {
        return backgroundLabelTheme;
    }

    public void setBackgroundLabelTheme(BackgroundLabelTheme backgroundLabelTheme) {
        this.backgroundLabelTheme = backgroundLabelTheme;
    }
}
