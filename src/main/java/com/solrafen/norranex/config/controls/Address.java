/*
 * Stores one address of a business as display text plus latitude and longitude; Business computes
 * its distance from these coordinates.
 */
package com.solrafen.norranex.config.controls;

import java.io.Serializable;

/**
 * Where a business is: its address as one line and its coordinates.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Has no getter, so toString is how the text is read. setFormattedAddress may store null,
     * which toString turns into "".
     */
    private String formattedAddress = "";
    /**
     * Both coordinates stay 0.0 until they are set.
     */
    private double latitude;
    private double longitude;

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The address line shown to the user; empty when only the coordinates are known.
     */
    @Override
    public String toString() {
        return formattedAddress != null ? formattedAddress : "";
    }
}
