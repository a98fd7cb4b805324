/*
 * Turns an XML reply into a list of community responses, each with its id, date, text and first
 * user. getResponsesFromXml reads every "responses/community/response" node into a map of fields.
 * For each response, getUsers then runs a second XPath query over the same XML, selecting the user
 * under that response by its 1-based position. Fields start as empty strings and user as null, but
 * the setters store whatever the parse yields, including null.
 */
package com.solrafen.norranex.network.transferobjects;

import com.solrafen.norranex.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommunityResponse {

    private User user = null;
    private String id = "";
    private String date = "";
    private String text = "";

    /**
     * Parses the whole document once for the responses and once more for each response's user, so
     * the work grows with the number of responses.
     */
    public static List<CommunityResponse> getResponsesFromXml(String xmlResponse) {
        String nodeName = "responses/community/response";
        List<CommunityResponse> result = new ArrayList<CommunityResponse>();
        Map<String, String> mapValueKey = new HashMap<String, String>();
        mapValueKey.put("id", "id");
        mapValueKey.put("date", "date");
        mapValueKey.put("text", "text");
        ArrayList<HashMap<String, String>> listHashResponses = (ArrayList<HashMap<String, String>>) (ArrayList) XMLWrapper
                .parseXml(xmlResponse, nodeName, mapValueKey);
        // 1-based position shared with getUsers: the second response queries
        // "(responses/community/response)[2]/user".
        int i = 0;
        for (HashMap<String, String> mapResponse : listHashResponses) {
            CommunityResponse response = new CommunityResponse();
            response.setDate(mapResponse.get("date"));
            // The id is kept as text here, so no numeric parsing can fail.
            response.setId(mapResponse.get("id"));
            response.setText(mapResponse.get("text"));
            i++;
            User[] users = getUsers(i, xmlResponse);
            // Only the first user is kept; a response with no user node gives an empty array, so
            // this index throws ArrayIndexOutOfBoundsException.
            response.setUser(users[0]);
            result.add(response);
        }
        return result;
    }

    private static User[] getUsers(int responseNumber, String xmlResponse) {
        // The parentheses index the whole set of responses in document order, so the position
        // lines up with the loop counter.
        String nodeName = "(responses/community/response)[" + responseNumber + "]/user";
        Map<String, String> mapValueKey = new HashMap<String, String>();
        mapValueKey.put("id", "id");
        mapValueKey.put("email", "email");
        mapValueKey.put("name", "name");
        mapValueKey.put("locationName", "locationName");
        ArrayList<HashMap<String, String>> listHashProperties = (ArrayList<HashMap<String, String>>) (ArrayList) XMLWrapper
                .parseXml(xmlResponse, nodeName, mapValueKey);
        Iterator<HashMap<String, String>> iteratorMapProperties = listHashProperties.iterator();
        User[] users = new User[listHashProperties.size()];
        int i = 0;
        while (iteratorMapProperties.hasNext()) {
            HashMap<String, String> mapProperties = iteratorMapProperties.next();
            User u = new User();
            u.setLocationName(mapProperties.get("locationName"));
            u.setId(mapProperties.get("id"));
            // trim fails with NullPointerException when email or name is absent; id and
            // locationName may be stored as null.
            u.setEmail(mapProperties.get("email").trim());
            u.setName(mapProperties.get("name").trim());
            users[i] = u;
            i++;
        }
        return users;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
