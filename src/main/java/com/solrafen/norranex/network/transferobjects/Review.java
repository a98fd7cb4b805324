/*
 * A plain holder for one review, set and read through accessors; all four fields start null, and
 * nothing here parses the rating or the date.
 */
package com.solrafen.norranex.network.transferobjects;

/**
 * One user review of a business, as the server's review list sends it; rating and date stay text.
 */
public class Review {
    private String date;
    /**
     * Kept as text, so a caller that sorts or averages must parse it first; "4.5" stays the string
     * "4.5".
     */
    private String rating;
    private String text;
    /**
     * Null until setUser is called, so callers must check before reading the author's name.
     */
    private User user;

    /**
     * Text like "3/7/2015 4:05:09 PM", in UTC.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Number of stars as text, for example "4.5".
     */
    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
