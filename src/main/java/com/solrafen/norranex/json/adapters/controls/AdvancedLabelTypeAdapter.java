/*
 * Reads the label-specific keys of an AdvancedLabel control and plugs into the shared object loop
 * of BaseControlTypeAdapter. createControl supplies the empty label, and readControl is called for
 * each key the base class does not handle itself. Booleans and the two themes are decoded through
 * the shared Gson instance, while text, field id, alignment, alpha and line count are read
 * straight from the stream. Returning false for an unrecognized key tells the base loop to skip
 * that value.
 */
package com.solrafen.norranex.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.themes.BackgroundLabelTheme;
import com.solrafen.norranex.config.themes.TextLabelTheme;

import java.io.IOException;

public class AdvancedLabelTypeAdapter extends BaseControlTypeAdapter<AdvancedLabel> {

    private static final String NAME_AUTO_HEIGHT = "autoHeight";
    private static final String NAME_AUTO_SHRINK = "autoShrink";
    private static final String NAME_ALIGNMENT = "alignment";
    private static final String NAME_TEXT = "text";
    private static final String NAME_TEXT_FIELD_ID = "textFieldId";
    private static final String NAME_BACKGROUND_LABEL_THEME = "backgroundLabelTheme";
    private static final String NAME_TEXT_LABEL_THEME = "textLabelTheme";
    private static final String NAME_ALPHA = "alpha";
    private static final String NAME_LINES = "lines";
    private static final String NAME_IS_HTML = "isHtml";
    private static final String NAME_AUTO_LINK = "autoLink";

    public AdvancedLabelTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected AdvancedLabel createControl() {
        return new AdvancedLabel();
    }

    @Override
    protected boolean readControl(String name, JsonReader in, AdvancedLabel control) throws IOException {
        switch (name) {
            case NAME_AUTO_HEIGHT:
                // Gson decodes into a boxed Boolean, which is null for a JSON null;
                // Boolean.TRUE.equals turns that null into false instead of failing on unboxing.
                // The same pattern is used for every boolean key below.
                control.setAutoHeight(Boolean.TRUE.equals(getGson().fromJson(in, boolean.class)));
                break;
            case NAME_AUTO_SHRINK:
                control.setAutoShrink(Boolean.TRUE.equals(getGson().fromJson(in, boolean.class)));
                break;
            case NAME_ALIGNMENT:
                control.setAlignment(getAlignment(in.nextString()));
                break;
            case NAME_TEXT:
                control.setText(in.nextString());
                break;
            case NAME_TEXT_FIELD_ID:
                // FieldId.fromString receives the raw string; a JSON null here makes nextString
                // throw before fromString runs.
                control.setFieldId(FieldId.fromString(in.nextString()));
                break;
            case NAME_BACKGROUND_LABEL_THEME:
                control.setBackgroundLabelTheme(getGson().fromJson(in, BackgroundLabelTheme.class));
                break;
            case NAME_TEXT_LABEL_THEME:
                control.setTextLabelTheme(getGson().fromJson(in, TextLabelTheme.class));
                break;
            case NAME_ALPHA:
                // Alpha keeps the JSON number as a double with no range check, so 1.5 is stored as
                // is.
                control.setAlpha(in.nextDouble());
                break;
            case NAME_LINES:
                control.setLines(in.nextInt());
                break;
            case NAME_IS_HTML:
                control.setHtml(Boolean.TRUE.equals(getGson().fromJson(in, boolean.class)));
                break;
            case NAME_AUTO_LINK:
                control.setAutoLink(Boolean.TRUE.equals(getGson().fromJson(in, boolean.class)));
                break;
            default:
                return false;
        }

        return true;

    }

    /**
     * Maps alignment text to a code: "center" gives 1 and "right" gives 2. "left" and any other
     * text give 0, including "Center", because matching is case-sensitive.
     */
    private int getAlignment(String text) {

        switch (text) {
            case "center":
                return 1;
            case "right":
                return 2;
            case "left":
            default:
                return 0;
        }

    }
}
