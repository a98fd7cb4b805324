/*
 * Answers four Community commands, registered on a Processor, from the Store's shared "community"
 * document, and holds the store's lock whenever it reads or writes that document. Questions sit in
 * one array and are paged newest first by walking back from size - 1 - page * 20. Responses sit in
 * a map from question id to array, so a question's responseTotal is the length of its entry. New
 * ids come from counters in the document that start at 1 and are raised before saving. Posters are
 * filled in from the "users" document, with an empty email and name for an unknown user.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in for the app's server: the questions and responses of a Community tab,
 * kept in the data folder's community.json, answered in XML as CommunityQuestionsResult and
 * CommunityResponse parse it (written from NewNorranexRequestor's getQuestions, addQuestion,
 * getResponses and addResponse). Dates are GMT, "M/d/yyyy h:mm:ss a".
 * <ul>
 * <li>getQuestions (appId, start = page index): newest first, 20 a page,
 * &lt;questions&gt;&lt;total&gt;N&lt;/total&gt;&lt;question&gt;&lt;id/&gt;&lt;date/&gt;&lt;text/&gt;
 * &lt;responseTotal/&gt;&lt;user&gt;&lt;id/&gt;&lt;email/&gt;&lt;name/&gt;&lt;/user&gt;&lt;/question&gt;...&lt;/questions&gt;.</li>
 * <li>addQuestion (userId, appId, text): &lt;question&gt;&lt;id&gt;N&lt;/id&gt;&lt;/question&gt;.</li>
 * <li>getResponses (questionId): oldest first,
 * &lt;responses&gt;&lt;community&gt;&lt;response&gt;&lt;id/&gt;&lt;date/&gt;&lt;text/&gt;&lt;user&gt;...&lt;/user&gt;&lt;/response&gt;...
 * &lt;/community&gt;&lt;/responses&gt;.</li>
 * <li>addResponse (userId, questionId, text): &lt;response&gt;&lt;id&gt;N&lt;/id&gt;&lt;/response&gt;; error 0
 * for an unknown question.</li>
 * </ul>
 * A question or response without text is refused with error 0. The user element names the poster
 * by id, with the name and email of the data folder's users.json {"ID":{"name":..,"email":..}}
 * when it holds that user.
 */
class Community {

    private static final int PAGE_SIZE = 20;

    private final Store store;

    Community(Store store) {
        this.store = store;
    }

    void register(Processor processor) {
        processor.register("getQuestions", this::getQuestions);
        processor.register("addQuestion", this::addQuestion);
        processor.register("getResponses", this::getResponses);
        processor.register("addResponse", this::addResponse);
    }

    private String getQuestions(Map<String, String> form) {
        int page = parseInt(form.get("start"));
        StringBuilder xml = new StringBuilder("<questions>");
        synchronized (store) {
            JsonObject community = store.get("community");
            JsonArray questions = array(community, "questions");
            xml.append("<total>").append(questions.size()).append("</total>");
            for (int i = questions.size() - 1 - page * PAGE_SIZE, n = 0; i >= 0 && n < PAGE_SIZE; i--, n++) {
                JsonObject question = questions.get(i).getAsJsonObject();
                String id = question.get("id").getAsString();
                xml.append("<question>")
                        .append(element("id", id))
                        .append(element("date", question.get("date").getAsString()))
                        .append(element("text", question.get("text").getAsString()))
                        .append(element("responseTotal", String.valueOf(array(object(community, "responses"), id).size())))
                        .append(user(question.get("userId").getAsString()))
                        .append("</question>");
            }
        }
        return xml.append("</questions>").toString();
    }

    private String addQuestion(Map<String, String> form) throws ApiException {
        String text = required(form, "text");
        synchronized (store) {
            JsonObject community = store.get("community");
            int id = next(community, "nextQuestionId");
            array(community, "questions").add(entry(id, text, form.get("userId")));
            store.save("community");
            return "<question><id>" + id + "</id></question>";
        }
    }

    private String getResponses(Map<String, String> form) {
        String questionId = form.get("questionId");
        StringBuilder xml = new StringBuilder("<responses><community>");
        synchronized (store) {
            for (JsonElement element : array(object(store.get("community"), "responses"), questionId)) {
                JsonObject response = element.getAsJsonObject();
                xml.append("<response>")
                        .append(element("id", response.get("id").getAsString()))
                        .append(element("date", response.get("date").getAsString()))
                        .append(element("text", response.get("text").getAsString()))
                        .append(user(response.get("userId").getAsString()))
                        .append("</response>");
            }
        }
        return xml.append("</community></responses>").toString();
    }

    private String addResponse(Map<String, String> form) throws ApiException {
        String text = required(form, "text");
        String questionId = form.get("questionId");
        synchronized (store) {
            JsonObject community = store.get("community");
            boolean known = false;
            for (JsonElement question : array(community, "questions")) {
                known |= question.getAsJsonObject().get("id").getAsString().equals(questionId);
            }
            if (!known) {
                throw new ApiException(0, "Question " + questionId + " is not found");
            }
            int id = next(community, "nextResponseId");
            array(object(community, "responses"), questionId).add(entry(id, text, form.get("userId")));
            store.save("community");
            return "<response><id>" + id + "</id></response>";
        }
    }

    private String user(String userId) {
        JsonObject users = store.get("users");
        JsonObject known = users.has(userId) && users.get(userId).isJsonObject() ? users.getAsJsonObject(userId) : new JsonObject();
        return "<user>" + element("id", userId)
                + element("email", known.has("email") ? known.get("email").getAsString() : "")
                + element("name", known.has("name") ? known.get("name").getAsString() : "")
                + "</user>";
    }

    private static JsonObject entry(int id, String text, String userId) {
        SimpleDateFormat gmt = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        JsonObject entry = new JsonObject();
        entry.addProperty("id", String.valueOf(id));
        entry.addProperty("date", gmt.format(new Date()));
        entry.addProperty("text", text);
        entry.addProperty("userId", userId == null ? "" : userId);
        return entry;
    }

    private static int next(JsonObject document, String counter) {
        int id = document.has(counter) ? document.get(counter).getAsInt() : 1;
        document.addProperty(counter, id + 1);
        return id;
    }

    private static JsonArray array(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonArray());
        }
        return parent.getAsJsonArray(name);
    }

    private static JsonObject object(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }

    private static String required(Map<String, String> form, String field) throws ApiException {
        String value = form.get(field);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiException(0, field + " is required");
        }
        return value;
    }

    private static String element(String name, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static int parseInt(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
