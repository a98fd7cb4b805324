/*
 * Configures a tracking button from JSON on top of the settings handled by StopTrackingButton.
 * fromJson lets the superclass parse first, then reads labels, images, autorun, road type, timing
 * values, field mappings, the notification flag and the button mode. Each value keeps its default
 * when its key is absent. The control type is chosen from the two images at the end of fromJson,
 * so it reflects this class only after that method has run.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TrackingButton extends StopTrackingButton {
    private String startLabel = "";
    private String stopLabel = "";
    private String startImage = "";
    private String stopImage = "";
    private boolean enableAutorun = false;
    /**
     * Holds only one of "free", "road", "footpath" or "bicycle".
     */
    private String roadType = "free";
    /**
     * Holds either "Start" or "StartStop".
     */
    private String buttonMode = "StartStop";
    /**
     * Both timing values stay null until fromJson sees the matching key.
     */
    private Long collectionTime;
    private Long synchTime;
    /**
     * Null before fromJson runs; afterwards always a list, possibly empty.
     */
    private List<TrackingDataMapping> dataMapping;
    private boolean showNotification = false;

    public TrackingButton() {
        super();
    }

    public TrackingButton(NorranexButton buttonConfig) {
        super(buttonConfig);
    }

    @Override
    public void fromJson(JsonObject ctrlObj, Config config) {
        super.fromJson(ctrlObj, config);

        if (ctrlObj.has("startLabel")) {
            startLabel = ctrlObj.get("startLabel").getAsString();
        }

        if (ctrlObj.has("stopLabel")) {
            stopLabel = ctrlObj.get("stopLabel").getAsString();
        }

        if (ctrlObj.has("startImage")) {
            startImage = ctrlObj.get("startImage").getAsString();
        }

        if (ctrlObj.has("stopImage")) {
            stopImage = ctrlObj.get("stopImage").getAsString();
        }

        if (ctrlObj.has("enableAutorun")) {
            // Numeric flags: only the integer 1 gives true, any other number gives false.
            enableAutorun = ctrlObj.get("enableAutorun").getAsInt() == 1;
        }

        if (ctrlObj.has("roadType")) {
            // A road type outside the four cases matches nothing and leaves the current value,
            // "free" on a fresh instance.
            switch (ctrlObj.get("roadType").getAsString()) {
                case "free":
                    roadType = "free";
                    break;
                case "road":
                    roadType = "road";
                    break;
                case "footpath":
                    roadType = "footpath";
                    break;
                case "bicycle":
                    roadType = "bicycle";
                    break;
            }
        }

        if (ctrlObj.has("collectionTime")) {
            collectionTime = (ctrlObj.get("collectionTime").getAsLong());
        }

        if (ctrlObj.has("synchTime")) {
            synchTime = (ctrlObj.get("synchTime").getAsLong());
        }

        // A new list is built on every call and replaces the old one, so calling fromJson again
        // does not append to earlier mappings.
        List<TrackingDataMapping> dataMapping = new ArrayList<>();
        if (ctrlObj.has("fieldsMapping")) {
            for (JsonElement mapping : ctrlObj.get("fieldsMapping").getAsJsonArray()) {
                JsonObject jObjMapping = mapping.getAsJsonObject();
                // Entries missing either key are skipped without error.
                if (jObjMapping.has("formulaField") && jObjMapping.has("dataSourceField")) {
                    String formula = jObjMapping.get("formulaField").getAsString();
                    String fieldId = jObjMapping.get("dataSourceField").getAsString();
                    // Angle brackets are removed wherever they appear, e.g. "<12>" becomes "12".
                    fieldId = fieldId.replace("<", "");
                    fieldId = fieldId.replace(">", "");
                    TrackingDataMapping trackingDataMapping = new TrackingDataMapping();
                    trackingDataMapping.setFormula(formula);
                    trackingDataMapping.setFieldId(fieldId);
                    dataMapping.add(trackingDataMapping);
                }
            }
        }
        this.dataMapping = dataMapping;

        if(ctrlObj.has("showNotification")) {
            setShowNotification(ctrlObj.get("showNotification").getAsInt() == 1);
        }


        // An image button needs both images non-blank; startImage "a.png" with an empty stopImage
        // still gives BUTTON_TEXT.
        if(StringUtils.isNotBlank(getStartImage()) && StringUtils.isNotBlank(getStopImage())) {
            setControlType(ControlType.BUTTON_IMAGE);
        } else {
            setControlType(ControlType.BUTTON_TEXT);
        }
        if (ctrlObj.has("trackingButtonMode")) {
            String mode = ctrlObj.get("trackingButtonMode").getAsString();
            // Any mode other than exactly "Start", such as "start" or "Stop", becomes "StartStop".
            buttonMode = "Start".equals(mode) ? "Start" : "StartStop";
        }
    }

    public String getStartImage() {
        return startImage;
    }

    public String getStopLabel() {
        return stopLabel;
    }

    public String getStartLabel() {
        return startLabel;
    }

    public String getStopImage() {
        return stopImage;
    }

    public Long getCollectionTime() {
        return collectionTime;
    }

    public Long getSynchTime() {
        return synchTime;
    }

    public List<TrackingDataMapping> getDataMapping() {
        return dataMapping;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public String getButtonMode() {
        return buttonMode;
    }
}
