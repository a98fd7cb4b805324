/*
 * Builds an audio player control from an existing button and its JSON object, reading three
 * visibility flags and a color theme. The constructor copies the button through the superclass and
 * then calls parse. parse reads the flags and always ends by building a new theme.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.parsers.ColorParser;
import com.solrafen.norranex.config.themes.ControlTheme;

public class AudioPlayer extends NorranexButton {

    /**
     * mediaUrl and mediaFieldId are not read by parse; they start null and change only through
     * their setters.
     */
    private String mediaUrl;
    private String mediaFieldId;
    private boolean showStopButton = true;
    private boolean showSeekBar = true;
    private boolean showElapsedTime = true;
    private ControlTheme colorTheme;

    public AudioPlayer() {
    }

    public AudioPlayer(NorranexButton ctrl, JsonObject ctrlObj) {
        super(ctrl);
        parse(ctrlObj);
    }

    private void parse(JsonObject ctrlObj) {
        // Each flag becomes true only for the integer 1, and any other number turns it off. An
        // absent key leaves the default of true.
        if (ctrlObj.has("showStopButton"))
            setShowStopButton(1 == ctrlObj.get("showStopButton").getAsInt());

        if (ctrlObj.has("showSeekBar"))
            setShowSeekBar(1 == ctrlObj.get("showSeekBar").getAsInt());

        if (ctrlObj.has("showElapsedTime"))
            setShowElapsedTime(1 == ctrlObj.get("showElapsedTime").getAsInt());

        parseColorTheme(ctrlObj);
    }

    private void parseColorTheme(JsonObject ctrlObj) {
        // A new ControlTheme replaces any earlier one each time this runs.
        colorTheme = new ControlTheme();
        // Gson's getAsJsonObject returns null for an absent color key, and that null is what
        // ColorParser then receives.
        colorTheme.setBackgroundColor(ColorParser.jsonToColor(ctrlObj.getAsJsonObject("backgroundColor")));
        colorTheme.setTextColor(ColorParser.jsonToColor(ctrlObj.getAsJsonObject("foregroundColor")));

        // transparentBackground has no presence check, so the key is required. Only the value 1
        // makes the theme translucent.
        boolean isTranslucent = (ctrlObj.get("transparentBackground").getAsInt() == 1);
        colorTheme.setTranslucent(isTranslucent);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaFieldId() {
        return mediaFieldId;
    }

    public void setMediaFieldId(String mediaFieldId) {
        this.mediaFieldId = mediaFieldId;
    }

    public boolean isShowStopButton() {
        return showStopButton;
    }

    public void setShowStopButton(boolean showStopButton) {
        this.showStopButton = showStopButton;
    }

    public boolean isShowSeekBar() {
        return showSeekBar;
    }

    public void setShowSeekBar(boolean showSeekBar) {
        this.showSeekBar = showSeekBar;
    }

    public boolean isShowElapsedTime() {
        return showElapsedTime;
    }

    public void setShowElapsedTime(boolean showElapsedTime) {
        this.showElapsedTime = showElapsedTime;
    }

    public ControlTheme getColorTheme() {
        return colorTheme;
    }

    public void setColorTheme(ControlTheme colorTheme) {
        this.colorTheme = colorTheme;
    }
}
