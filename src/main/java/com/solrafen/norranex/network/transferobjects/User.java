/*
 * A plain holder for an author; every field starts null, and of the four only the name can be read
 * back through this class.
 */
package com.solrafen.norranex.network.transferobjects;

/**
 * The author of a community question, response or review.
 */
public class User {
    private String id;
    private String email;
    private String name;
    private String locationName;

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
