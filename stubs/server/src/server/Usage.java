package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the usage reports the app posts (written from
 * service/UserActivitySenderService and NewNorranexRequestor.postActions).
 * <ul>
 * <li>postActions (actions, appId, deviceId, userId): keeps the post, its fields as sent (the
 * actions one comma-joined text, each "action|UTC time|controlType:..|controlName:.."), in the data
 * folder's user-actions.json {"posts":[{...}]}; {"result":{"value":"ok"}}. A post without actions
 * is refused with error 0.</li>
 * </ul>
 */
class Usage {

    private static final String[] FIELDS = {"actions", "appId", "deviceId", "userId"};

    private final Store store;

    Usage(Store store) {
        this.store = store;
    }

    void register(Processor processor) {
        processor.register("postActions", this::postActions);
    }

    private String postActions(Map<String, String> form) throws ApiException {
        if (form.get("actions") == null || form.get("actions").isEmpty()) {
            throw new ApiException(0, "No actions");
        }
        JsonObject post = new JsonObject();
        for (String field : FIELDS) {
            post.addProperty(field, form.get(field));
        }
        synchronized (store) {
            JsonObject document = store.get("user-actions");
            if (!document.has("posts")) {
                document.add("posts", new JsonArray());
            }
            document.getAsJsonArray("posts").add(post);
            store.save("user-actions");
        }
        return Http.value("ok");
    }
}
