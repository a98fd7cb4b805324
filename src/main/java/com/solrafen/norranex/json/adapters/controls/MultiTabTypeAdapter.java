/*
 * Reads the tab-specific keys of a MultiTabControl and supplies the control and a readControl step
 * to BaseControlTypeAdapter's object loop. Integer flags become booleans by comparing with 1. The
 * tab mode and the four colors are decoded by the shared Gson, while heights, font name and font
 * size are read from the stream directly. Unrecognized keys return false so the base loop skips
 * them.
 */
package com.solrafen.norranex.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.solrafen.norranex.config.controls.MultiTabControl;
import com.solrafen.norranex.config.themes.common.Color;

import java.io.IOException;

public class MultiTabTypeAdapter extends BaseControlTypeAdapter<MultiTabControl> {

    /**
     * JSON key names differ from the setters: headerHeight sets the tab height, while tabHeight
     * sets the content height.
     */
    private static final String NAME_TAB_HEIGHT = "headerHeight";
    private static final String NAME_TAB_IS_TINTED_ICON = "iconColorSettings";
    private static final String NAME_TABS_VISIBLE = "isHeaderVisible";
    private static final String NAME_TAB_MODE = "headerTypeTitle";
    private static final String NAME_TAB_FONT_NAME = "headerFont";
    private static final String NAME_TAB_FONT_SIZE = "headerFontSize";
    private static final String NAME_TAB_FONT_BOLD = "isTextBold";
    private static final String NAME_CONTENT_HEIGHT = "tabHeight";
    private static final String NAME_TAB_CONTENT_DEFAULT_COLOR = "headerInactiveColor";
    private static final String NAME_TAB_CONTENT_SELECTED_COLOR = "headerActiveColor";
    private static final String NAME_TAB_BACKGROUND_DEFAULT_COLOR = "headerInactiveBackground";
    private static final String NAME_TAB_BACKGROUND_SELECTED_COLOR = "headerActiveBackground";

    public MultiTabTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected MultiTabControl createControl() {
        return new MultiTabControl();
    }

    @Override
    protected boolean readControl(String name, JsonReader in, MultiTabControl control) throws IOException {
        switch (name) {
            case NAME_TAB_HEIGHT:
                control.setTabHeight(in.nextInt());
                break;
            case NAME_TAB_IS_TINTED_ICON:
                // Only exactly 1 counts as true; 0, 2 or -1 all give false. The visibility and
                // bold flags follow the same rule.
                control.setTintedIcon(in.nextInt() == 1);
                break;
            case NAME_TABS_VISIBLE:
                control.setTabsVisible(in.nextInt() == 1);
                break;
            case NAME_TAB_MODE:
                // TabMode is decoded by whatever enum handling the shared Gson has. With Gson's
                // default enum handling, a string matching no constant gives null.
                control.setTabMode(getGson().fromJson(in, MultiTabControl.TabMode.class));
                break;
            case NAME_TAB_FONT_NAME:
                control.setTabFontName(in.nextString());
                break;
            case NAME_TAB_FONT_SIZE:
                control.setTabFontSize(in.nextInt());
                break;
            case NAME_TAB_FONT_BOLD:
                control.setTextBold(in.nextInt() == 1);
                break;
            case NAME_CONTENT_HEIGHT:
                control.setContentHeight(in.nextInt());
                break;
            case NAME_TAB_CONTENT_DEFAULT_COLOR:
                // headerInactive keys set the default colors and headerActive keys set the
                // selected ones, for both the content and the background.
                control.setTabContentDefaultColor(getGson().fromJson(in, Color.class));
                break;
            case NAME_TAB_CONTENT_SELECTED_COLOR:
                control.setTabContentSelectedColor(getGson().fromJson(in, Color.class));
                break;
            case NAME_TAB_BACKGROUND_DEFAULT_COLOR:
                control.setTabBackgroundDefaultColor(getGson().fromJson(in, Color.class));
                break;
            case NAME_TAB_BACKGROUND_SELECTED_COLOR:
                control.setTabBackgroundSelectedColor(getGson().fromJson(in, Color.class));
                break;
            default:
                // False lets the base loop skip the value.
                return false;
        }

        return true;
    }
}
