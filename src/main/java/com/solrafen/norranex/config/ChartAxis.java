/*
 * Holds one chart axis's settings and builds them from a JSON object. parseChartAxis reads each
 * key only when it is present and otherwise leaves the field's default: null for the strings and
 * the data type, false for the flags. Boolean flags arrive as integers, and only 1 counts as true.
 */
package com.solrafen.norranex.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.controls.DataType;

public class ChartAxis {

    private String titleAxis;
    private DataType dataType;
    private boolean isShiftingAxis;
    private String  startValueAxis;
    private String  endValueAxis;
    private boolean isTitleVisible;

    public String getTitleAxis() {
        return titleAxis;
    }

    public boolean isShiftingAxis() {
        return isShiftingAxis;
    }

    public String getStartValueAxis() {
        return startValueAxis;
    }

    public String getEndValueAxis() {
        return endValueAxis;
    }

    public void setTitleAxis(String titleAxis) {
        this.titleAxis = titleAxis;
    }

    public void setShiftingAxis(boolean isFixedScaleAxis) {
        this.isShiftingAxis = isFixedScaleAxis;
    }

    public void setStartValueAxis(String startValueAxis) {
        this.startValueAxis = startValueAxis;
    }

    public void setEndValueAxis(String endValueAxis) {
        this.endValueAxis = endValueAxis;
    }

    public DataType getTypeAxis() {
        return dataType;
    }

    public void setTypeAxis(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isTitleVisible() {
        return isTitleVisible;
    }

    public void setTitleVisible(boolean isVisibledAxis) {
        this.isTitleVisible = isVisibledAxis;
    }

    /**
     * The start and end values are read only when isShiftingAxis is present, whatever its value,
     * and JSON nulls are skipped. So {isShiftingAxis: 0, startValueAxis: "5"} still stores "5".
     */
    public static ChartAxis parseChartAxis(JsonObject jAxisChart) {
        ChartAxis chartAxis = new ChartAxis();
        JsonElement jEl;

        // The key isVisibledAxis feeds the title-visible flag; values such as 0 or 2 both give
        // false.
        jEl = jAxisChart.get("isVisibledAxis");
        if(jEl != null) {
            chartAxis.setTitleVisible(1 == jEl.getAsInt());
        }

        jEl = jAxisChart.get("titleAxis");
        if(jEl != null) {
            chartAxis.setTitleAxis(jEl.getAsString());
        }

        jEl = jAxisChart.get("typeAxis");
        if(jEl != null) {
            // The type string is converted through the data field to DataType mapping rather than
            // parsed as an enum name.
            chartAxis.setTypeAxis(DataType.dataFieldToDataType(jEl.getAsString()));
        }

        jEl = jAxisChart.get("isShiftingAxis");
        if(jEl != null) {
            chartAxis.setShiftingAxis(1 == jEl.getAsInt());
            jEl = jAxisChart.get("startValueAxis");
            if(jEl != null && !jEl.isJsonNull()) {
                chartAxis.setStartValueAxis(jEl.getAsString());
            }
            jEl = jAxisChart.get("endValueAxis");
            if(jEl != null && !jEl.isJsonNull()) {
                chartAxis.setEndValueAxis(jEl.getAsString());
            }
        }

        return chartAxis;
    }
}
