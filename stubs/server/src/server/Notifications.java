package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: push registrations and the deals (offers) the app
 * lists in its Deals tab (written from gcm/RegistrationIntentService, NewNorranexRequestor
 * .getNotifications, SDealValue and MarkDealAsReadCommand).
 * <ul>
 * <li>registerForNotification (appId, userId, deviceId, deviceToken, platform, appGUID,
 * tokenEmittingSystem, appState): keeps the device's token, one entry per device id, in the data
 * folder's devices.json {"devices":{"DEVICE_ID":{...the fields...}}}; {"result":{"value":"ok"}}.
 * A registration without deviceToken or deviceId is refused with error 0.</li>
 * <li>getDeals (appId, start = page index, deviceId, loggedUserId): the deals of the data
 * folder's deals.json {"deals":[{"id":..,"name":..,"notificationText":.., ...}]}, newest
 * first, 50 a page, as {"deals":{"total":N,"deal":[...]}} ("deal" one object when N is 1), every
 * field SDealValue reads present as text, "unread" "True" or "False" for the logged user.</li>
 * <li>markDealAsRead (dealId, appId, userId, deviceId): the deal counts as read for that user
 * (kept in deals.json under "read"); {"result":{"value":"ok"}}, error 0 for an unknown deal.</li>
 * </ul>
 */
class Notifications {

    private static final int PAGE_SIZE = 50;
    private static final String[] DEAL_FIELDS = {"appId", "createdTimestampUtc", "expirationDateUtc", "id",
            "lastRunUtc", "name", "nextRunUtc", "notificationImage", "notificationText", "notificationType",
            "notificationURL", "status", "type", "uid", "updatedTimestampUtc", "userId"};

    private final Store store;

    Notifications(Store store) {
        this.store = store;
    }

    void register(Processor processor) {
        processor.register("registerForNotification", this::registerForNotification);
        processor.register("getDeals", this::getDeals);
        processor.register("markDealAsRead", this::markDealAsRead);
    }

    private String registerForNotification(Map<String, String> form) throws ApiException {
        String deviceId = form.get("deviceId");
        if (isEmpty(form.get("deviceToken")) || isEmpty(deviceId)) {
            throw new ApiException(0, "deviceToken and deviceId are required");
        }
        JsonObject device = new JsonObject();
        for (String field : new String[]{"appId", "userId", "deviceId", "deviceToken", "platform", "appGUID",
                "tokenEmittingSystem", "appState"}) {
            device.addProperty(field, form.get(field));
        }
        synchronized (store) {
            JsonObject document = store.get("devices");
            if (!document.has("devices")) {
                document.add("devices", new JsonObject());
            }
            document.getAsJsonObject("devices").add(deviceId, device);
            store.save("devices");
        }
        return ok();
    }

    private String getDeals(Map<String, String> form) {
        int page = parseInt(form.get("start"));
        String user = form.get("loggedUserId");
        JsonArray deals = new JsonArray();
        int total;
        synchronized (store) {
            JsonObject document = store.get("deals");
            JsonArray all = document.has("deals") ? document.getAsJsonArray("deals") : new JsonArray();
            total = all.size();
            // newest first: the file lists them in the order they were made
            for (int i = total - 1 - page * PAGE_SIZE, n = 0; i >= 0 && n < PAGE_SIZE; i--, n++) {
                JsonObject stored = all.get(i).getAsJsonObject();
                JsonObject deal = new JsonObject();
                for (String field : DEAL_FIELDS) {
                    JsonElement value = stored.get(field);
                    deal.addProperty(field, value == null || value.isJsonNull() ? "" : value.getAsString());
                }
                if (user != null) {
                    deal.addProperty("unread", isRead(document, deal.get("id").getAsString(), user) ? "False" : "True");
                }
                deals.add(deal);
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("total", deals.size());
        if (deals.size() == 1) {
            list.add("deal", deals.get(0));
        } else if (deals.size() > 1) {
            list.add("deal", deals);
        }
        JsonObject body = new JsonObject();
        body.add("deals", list);
        return body.toString();
    }

    private String markDealAsRead(Map<String, String> form) throws ApiException {
        String dealId = form.get("dealId");
        String user = form.get("userId");
        synchronized (store) {
            JsonObject document = store.get("deals");
            boolean known = false;
            if (document.has("deals")) {
                for (JsonElement deal : document.getAsJsonArray("deals")) {
                    JsonElement id = deal.getAsJsonObject().get("id");
                    known |= id != null && id.getAsString().equals(dealId);
                }
            }
            if (!known) {
                throw new ApiException(0, "Deal " + dealId + " is not found");
            }
            if (!isRead(document, dealId, user)) {
                if (!document.has("read")) {
                    document.add("read", new JsonObject());
                }
                JsonObject read = document.getAsJsonObject("read");
                if (!read.has(dealId)) {
                    read.add(dealId, new JsonArray());
                }
                read.getAsJsonArray(dealId).add(user);
                store.save("deals");
            }
        }
        return ok();
    }

    private static boolean isRead(JsonObject document, String dealId, String user) {
        if (!document.has("read") || !document.getAsJsonObject("read").has(dealId)) {
            return false;
        }
        for (JsonElement reader : document.getAsJsonObject("read").getAsJsonArray(dealId)) {
            if (reader.getAsString().equals(user)) {
                return true;
            }
        }
        return false;
    }

    private static String ok() {
        JsonObject value = new JsonObject();
        value.addProperty("value", "ok");
        JsonObject body = new JsonObject();
        body.add("result", value);
        return body.toString();
    }

    private static int parseInt(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
