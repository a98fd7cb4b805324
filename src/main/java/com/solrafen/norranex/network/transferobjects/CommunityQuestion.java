/*
 * A plain holder for one community question, read and written through getters and setters with no
 * logic of its own.
 */
package com.solrafen.norranex.network.transferobjects;

/**
 * A question of the community board with its author and the number of responses to it.
 */
public class CommunityQuestion {

    private int id;
    /**
     * Text fields start empty, so a question built without them reads "" rather than null; id and
     * responseTotal start at 0.
     */
    private String date = "";
    private String text = "";
    private int responseTotal;
    /**
     * Null until setUser is called, so callers must check before reading the author.
     */
    private User user = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getResponseTotal() {
        return responseTotal;
    }

    public void setResponseTotal(int responseTotal) {
        this.responseTotal = responseTotal;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
