/*
 * Holds a user parsed by Gson from the server's "user" object, with each field bound to its JSON
 * key by @SerializedName and read through getters only. Keys missing from the reply leave the
 * field initializers in place. Most text fields therefore read as an empty string rather than
 * null, while id and companySize stay null and activated stays true. The nested Location follows
 * the same pattern, and getLocation never hands out null.
 */
package com.solrafen.norranex.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the server returns it after login, sign-up, a profile update or OAuth sign-in.
 */
public class NorranexUser {
    @SerializedName("id")
    private Integer id;
    @SerializedName("email")
    private String email = "";
    @SerializedName("phone")
    private String phone = "";
    @SerializedName("name")
    private String name = "";
    @SerializedName("userType")
    private String userType = "";
    @SerializedName("userGuid")
    private String userGuid = "";
    @SerializedName("memberId")
    private String memberId = "";
    @SerializedName("company")
    private String company = "";
    @SerializedName("companySize")
    private String companySize;
    @SerializedName("companyId")
    private String companyId = "";
    @SerializedName("isActivated")
    private boolean activated = true;
    @SerializedName("location")
    private Location location;

    public Integer getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getUserType() {
        return userType;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanySize() {
        return companySize;
    }

    public String getCompanyId() {
        return companyId;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Never null: a user sent without a location gets an empty one.
     */
    public Location getLocation() {
        // When no location was parsed, each call builds a new Location whose three fields are
        // empty strings; it is not stored back.
        return location != null ? location : new Location();
    }

    public static class Location {
        @SerializedName("latitude")
        private String latitude = "";
        @SerializedName("longitude")
        private String longitude = "";
        @SerializedName("locationName")
        private String locationName = "";

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getLocationName() {
            return locationName;
        }
    }
}
