/*
 * Records which of the select, add, update and delete commands an external database source
 * defines. It serves as the actions provider that DataSource returns for EXTERNAL_DB. parse
 * accepts the query entry as a single object or as an array of objects, and checkCommand sets one
 * flag for each recognised command it finds.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DataSourceExternalDbSettings implements DataSourceActionsProvider {

    private boolean hasSelectCommand = false;
    private boolean hasAddCommand = false;
    private boolean hasUpdateCommand = false;
    private boolean hasDeleteCommand = false;

    public static DataSourceExternalDbSettings parse(JsonObject json) {
        final DataSourceExternalDbSettings settings = new DataSourceExternalDbSettings();

        // query is required: without it, get returns null and the isJsonArray call throws. A query
        // value that is neither an array nor an object leaves every flag false.
        final JsonElement queries = json.get("query");
        if (queries.isJsonArray()) {
            for (JsonElement element : queries.getAsJsonArray()) {
                checkCommand(settings, element.getAsJsonObject());
            }
        } else if (queries.isJsonObject()) {
            checkCommand(settings, queries.getAsJsonObject());
        }
        return settings;
    }

    private static void checkCommand(DataSourceExternalDbSettings settings, JsonObject json) {
        final String command = json.get("@command").getAsString();
        if ("select".equals(command)) {
            settings.setHasSelectCommand(true);
        } else if ("add".equals(command)) {
            settings.setHasAddCommand(true);
        } else if ("update".equals(command)) {
            settings.setHasUpdateCommand(true);
        } else if ("delete".equals(command)) {
            settings.setHasDeleteCommand(true);
        }
    }

    public void setHasSelectCommand(boolean hasSelectCommand) {
        this.hasSelectCommand = hasSelectCommand;
    }

    public void setHasAddCommand(boolean hasAddCommand) {
        this.hasAddCommand = hasAddCommand;
    }

    public void setHasUpdateCommand(boolean hasUpdateCommand) {
        this.hasUpdateCommand = hasUpdateCommand;
    }

    public void setHasDeleteCommand(boolean hasDeleteCommand) {
        this.hasDeleteCommand = hasDeleteCommand;
    }

    public boolean isHasSelectCommand() {
        return hasSelectCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return hasDeleteCommand;
    }

}
