/*
 * Carries one deal record as plain string fields plus an unread flag, and builds lists of them
 * from a Gson-parsed JSON payload. getDealsFromJson reads the deals wrapper and decides whether
 * its deal entry is an array or a single object. It hands each object to jsonToDeal, which fills
 * the fields through the setters. clone goes through copyTo so the copy gets a new control id.
 */
package com.solrafen.norranex.values;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class SDealValue extends SValue {
    private static final long serialVersionUID = 1800648691581439696L;

    public SDealValue() {
        super();
    }

    public SDealValue(String controlId) {
        super(controlId);
    }

    /**
     * Calls the parent copy first so the base fields are in place, then copies the listed deal
     * fields one by one.
     */
    protected final void copyTo(SDealValue clone) {
        super.copyTo(clone);
        clone.id = id;
        clone.createdTimestampUtc = createdTimestampUtc;
        clone.expirationDateUtc = expirationDateUtc;
        clone.lastRunUtc = lastRunUtc;
        clone.name = name;
        clone.nextRunUtc = nextRunUtc;
        clone.notificationImage = notificationImage;
        clone.notificationText = notificationText;
        clone.notificationType = notificationType;
        clone.notificationURL = notificationURL;
        clone.status = status;
        clone.type = type;
        clone.uid = uid;
        clone.unread = unread;
        clone.updatedTimestampUtc = updatedTimestampUtc;
        clone.userId = userId;
    }

    /**
     * Builds a new instance and copies into it, then sets the control id last so the copied id is
     * replaced by the one passed in.
     */
    @Override
    public SDealValue clone(String controlId) {
        SDealValue dealValue = new SDealValue();
        copyTo(dealValue);
        dealValue.setControlId(controlId);
        return dealValue;
    }

    /**
     * Each string field starts as an empty string and unread starts true. A deal built without
     * JSON therefore returns no null from these getters until a setter passes one.
     */
    private String appId = "";
    private String createdTimestampUtc = "";
    private String expirationDateUtc = "";
    private String id = "";
    private String lastRunUtc = "";
    private String name = "";
    private String nextRunUtc = "";
    private String notificationImage = "";
    private String notificationText = "";
    private String notificationType = "";
    private String notificationURL = "";
    private String status = "";
    private String type = "";
    private String uid = "";
    private boolean unread = true;
    private String updatedTimestampUtc = "";
    private String userId = "";

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setCreatedTimestampUtc(String createdTimestampUtc) {
        this.createdTimestampUtc = createdTimestampUtc;
    }

    public String getCreatedTimestampUtc() {
        return this.createdTimestampUtc;
    }

    public void setExpirationDateUtc(String expirationDateUtc) {
        this.expirationDateUtc = expirationDateUtc;
    }

    public String getExpirationDateUtc() {
        return this.expirationDateUtc;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setLastRunUtc(String lastRunUtc) {
        this.lastRunUtc = lastRunUtc;
    }

    public String getLastRunUtc() {
        return this.lastRunUtc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setNextRunUtc(String nextRunUtc) {
        this.nextRunUtc = nextRunUtc;
    }

    public String getNextRunUtc() {
        return this.nextRunUtc;
    }

    public void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }

    public String getNotificationImage() {
        return this.notificationImage;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationText() {
        return this.notificationText;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationType() {
        return this.notificationType;
    }

    public void setNotificationURL(String notificationURL) {
        this.notificationURL = notificationURL;
    }

    public String getNotificationURL() {
        return this.notificationURL;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isUnread() {
        return this.unread;
    }

    public void setUpdatedTimestampUtc(String updatedTimestampUtc) {
        this.updatedTimestampUtc = updatedTimestampUtc;
    }

    public String getUpdatedTimestampUtc() {
        return this.updatedTimestampUtc;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Every key read here except unread must exist, because Gson's get returns null for a missing
     * key and the chained getAsString then throws. Values are taken as strings even when the JSON
     * holds numbers.
     */
    public static SDealValue jsonToDeal(JsonObject jsonObject) {
        SDealValue deal = new SDealValue();
        deal.setAppId(jsonObject.get("appId").getAsString());
        deal.setCreatedTimestampUtc(jsonObject.get("createdTimestampUtc").getAsString());
        deal.setExpirationDateUtc(jsonObject.get("expirationDateUtc").getAsString());
        deal.setId(jsonObject.get("id").getAsString());
        deal.setLastRunUtc(jsonObject.get("lastRunUtc").getAsString());
        deal.setName(jsonObject.get("name").getAsString());
        deal.setNextRunUtc(jsonObject.get("nextRunUtc").getAsString());
        deal.setNotificationImage(jsonObject.get("notificationImage").getAsString());
        deal.setNotificationText(jsonObject.get("notificationText").getAsString());
        deal.setNotificationType(jsonObject.get("notificationType").getAsString());
        deal.setNotificationURL(jsonObject.get("notificationURL").getAsString());
        deal.setStatus(jsonObject.get("status").getAsString());
        deal.setType(jsonObject.get("type").getAsString());
        deal.setUid(jsonObject.get("uid").getAsString());
        // unread is optional, and when it is absent the default true stays. Only the exact string
        // "True" sets it true, so "true", "False" or "1" all leave the deal marked read.
        if (jsonObject.get("unread") != null)
            deal.setUnread("True".equals(jsonObject.get("unread").getAsString()));
        deal.setUpdatedTimestampUtc(jsonObject.get("updatedTimestampUtc").getAsString());
        deal.setUserId(jsonObject.get("userId").getAsString());

        return deal;
    }

    /**
     * Expects an object with a deals wrapper holding a numeric total and a deal entry. A missing
     * wrapper or total throws, while a missing deal entry yields an empty list.
     */
    public static List<SDealValue> getDealsFromJson(String json) {
        List<SDealValue> result = new ArrayList<SDealValue>();

        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(json);

        int total = jsonElement.getAsJsonObject().get("deals").getAsJsonObject().get("total").getAsInt();
        JsonElement dealRawData = jsonElement.getAsJsonObject().get("deals").getAsJsonObject().get("deal");
        if(dealRawData != null) {
            // total decides how deal is read: above one as an array, otherwise as a single object.
            // For example, total 3 walks a three-element array, while total 1 or 0 reads deal as
            // one object, which throws if it is actually an array.
            if(total > 1) {
                JsonArray array = dealRawData.getAsJsonArray();
                // Loops over the array's real size, not total, so a count that disagrees with the
                // array only changes which branch is taken.
                for(int i = 0; i < array.size(); i++) {
                    SDealValue deal = SDealValue.jsonToDeal(array.get(i).getAsJsonObject());
                    result.add(deal);
                }
            } else {
                result.add(SDealValue.jsonToDeal(dealRawData.getAsJsonObject()));
            }
        }

        return result;
    }
}
