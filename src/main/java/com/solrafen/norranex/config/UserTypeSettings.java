/*
 * Decides whether a user type may access something by checking it against a list of allowed type
 * names. ALL permits every type.
 */
package com.solrafen.norranex.config;

import com.google.gson.JsonArray;

public class UserTypeSettings {

    /**
     * Ignores the list entirely, so it allows any value, including null.
     */
    public static final UserTypeSettings ALL = new UserTypeSettings() {
        @Override
        public boolean isTypeAllowed(String userType) {
            return true;
        }
    };

    private String[] allowedUserTypes = null;

    public UserTypeSettings() {

    }

    public UserTypeSettings(String[] userTypes) {
        allowedUserTypes = userTypes;
    }

    /**
     * Matching ignores case, so "Admin" matches "admin". An empty list allows nothing. The
     * no-argument constructor leaves the list null, so only the array constructor gives an
     * instance this check can use.
     */
    public boolean isTypeAllowed(String userType) {
        boolean allowed = false;
        for (String type : allowedUserTypes) {
            if (type.equalsIgnoreCase(userType)) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }

    /**
     * Each array element must be a string primitive; an empty array yields settings that allow no
     * type.
     */
    public static UserTypeSettings GetSettingsFromJson(JsonArray jsonArray) {
        String[] userTypesArray = new String[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            userTypesArray[i] = jsonArray.get(i).getAsString();
        }
        return new UserTypeSettings(userTypesArray);
    }
}
