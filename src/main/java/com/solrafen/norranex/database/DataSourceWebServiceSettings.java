/*
 * Reads a data source's web-service settings from a Gson object: which of the select, add, update
 * and delete commands are configured, the OAuth mode, and the declared select request parameters
 * keyed by name. ParseFromJson fills a fresh instance through its setters and the select-parameter
 * field, and the getters expose the outcome.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class DataSourceWebServiceSettings implements DataSourceActionsProvider {

    /**
     * Each command flag stays false unless ParseFromJson finds its key with a non-null value.
     */
    private boolean hasSelectCommand = false;
    private boolean hasAddCommand = false;
    private boolean hasUpdateCommand = false;
    private boolean hasDeleteCommand = false;
    /**
     * Stays "none" when the JSON has no oAuthMode key or its value is JSON null.
     */
    private String oAuthMode = "none";
    /**
     * Stays null unless the select command declares requestParams with params, so callers of
     * getSelectRequestParams must handle null.
     */
    private HashMap<String, WebServiceRequestParam> selectRequestParams = null;

    /**
     * A key counts as present only when it exists and is not JSON null, so {"add": null} leaves
     * hasAddCommand false. Of the command bodies, only select's request parameters are read.
     */
    public static DataSourceWebServiceSettings ParseFromJson(JsonObject dwsJsonObject) {
        DataSourceWebServiceSettings result = new DataSourceWebServiceSettings();
        if (dwsJsonObject.get("add") != null && !dwsJsonObject.get("add").isJsonNull()) {
            result.setHasAddCommand(true);
        }
        if (dwsJsonObject.get("delete") != null && !dwsJsonObject.get("delete").isJsonNull()) {
            result.setHasDeleteCommand(true);
        }
        if (dwsJsonObject.get("select") != null && !dwsJsonObject.get("select").isJsonNull()) {
            result.setHasSelectCommand(true);
        }
        if (dwsJsonObject.get("update") != null && !dwsJsonObject.get("update").isJsonNull()) {
            result.setHasUpdateCommand(true);
        }
        if (dwsJsonObject.get("oAuthMode") != null && !dwsJsonObject.get("oAuthMode").isJsonNull()) {
            result.setoAuthMode(dwsJsonObject.get("oAuthMode").getAsString());
        }

        if (result.hasSelectCommand) {
            // parsing request params
            JsonObject selectCommand = dwsJsonObject.get("select").getAsJsonObject();
            // Expects the nesting select.requestParams.params.param, where param is an array of
            // objects with @name and @required. For example, one element {"@name": "q",
            // "@required": true} yields an entry q with required true.
            if (selectCommand.has("requestParams") && selectCommand.get("requestParams").getAsJsonObject().has("params")) {
                result.selectRequestParams = new HashMap<>();
                JsonArray selectRequestParamsArray = selectCommand.get("requestParams").getAsJsonObject().get("params").getAsJsonObject().get("param").getAsJsonArray();
                for (int counter = 0; counter < selectRequestParamsArray.size(); counter++) {
                    JsonObject paramObject = selectRequestParamsArray.get(counter).getAsJsonObject();
                    WebServiceRequestParam requestParam = new WebServiceRequestParam();
                    requestParam.name = paramObject.get("@name").getAsString();
                    requestParam.required = paramObject.get("@required").getAsBoolean();
                    // Entries are keyed by name, so a later parameter with the same @name replaces
                    // the earlier one.
                    result.selectRequestParams.put(requestParam.name, requestParam);
                }
            }
        }

        return result;
    }

    public void setHasSelectCommand(boolean hasSelectCommand) {
        this.hasSelectCommand = hasSelectCommand;
    }
    public boolean isHasSelectCommand() {
        return hasSelectCommand;
    }

    public void setHasAddCommand(boolean hasAddCommand) {
        this.hasAddCommand = hasAddCommand;
    }
    public boolean isHasAddCommand() { return this.hasAddCommand; }

    public void setHasUpdateCommand(boolean hasUpdateCommand) {
        this.hasUpdateCommand = hasUpdateCommand;
    }
    public boolean isHasUpdateCommand() { return this.hasUpdateCommand;}

    public void setHasDeleteCommand(boolean hasDeleteCommand) {
        this.hasDeleteCommand = hasDeleteCommand;
    }
    public boolean isHasDeleteCommand() { return this.hasDeleteCommand; }

    public void setoAuthMode(String oAuthMode) {
        this.oAuthMode = oAuthMode;
    }

    public String getoAuthMode() {
        return oAuthMode;
    }

    public HashMap<String, WebServiceRequestParam> getSelectRequestParams() {
        return selectRequestParams;
    }

    /**
     * Plain holder for one declared select parameter.
     */
    public static class WebServiceRequestParam {
        public String name;
        public boolean required;
    }
}
