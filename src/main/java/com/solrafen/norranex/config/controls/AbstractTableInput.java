/*
 * Table-style item set input that reads its nested controls from tableInputView and then three
 * extra settings from the same object. parseFromJson runs the superclass first so that label,
 * title and controls are filled, and any setting that is absent keeps its default.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public abstract class AbstractTableInput extends AbstractItemsSetInput {

    /**
     * Stays -1 when tableInputView has no dataSourceId.
     */
    private int dataSourceId = -1;
    private boolean showClearButton = false;
    private boolean showResetButton = false;

    public AbstractTableInput() {
        super();
    }

    public AbstractTableInput(NorranexButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject obj, Config config, Gson gson) {
        super.parseFromJson(obj, config, gson);
        if (obj.has("tableInputView")) {
            JsonObject tableView = obj.get("tableInputView").getAsJsonObject();
            if (tableView.has("dataSourceId")) {
                dataSourceId = tableView.get("dataSourceId").getAsInt();
            }
            if (tableView.has("showClearButton")) {
                // These flags arrive as integers, and only 1 turns a button on, so 0, 2 or any
                // other number leaves it off.
                showClearButton = tableView.get("showClearButton").getAsInt()==1;
            }
            if (tableView.has("showResetButton")) {
                showResetButton = tableView.get("showResetButton").getAsInt()==1;
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public boolean isShowResetButton() {
        return showResetButton;
    }

    @Override
    public void setEnableAutoFill(boolean enable) {
        super.setEnableAutoFill(enable);
        // Passes the autofill setting down to nested FormInput controls and skips other controls.
        // A null control list, as before parsing, is tolerated.
        if (getControls() != null) {
            for (Control c : getControls()) {
                if (c instanceof FormInput) {
                    ((FormInput) c).setEnableAutoFill(enable);
                }
            }
        }
    }

    @Override
    protected String getFormViewKey() {
        return "tableInputView";
    }

}
