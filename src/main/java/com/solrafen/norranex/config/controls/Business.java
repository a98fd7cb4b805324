/*
 * Models a business shown by the nearby and search controls. getBusinessesFromXml builds
 * businesses from the app server's XML reply, adding at most one phone and one address to each and
 * measuring the distance from the user's location. getJson and getBusinessFromJson write a
 * business to JSON and read it back through Gson, including its address and phone lists.
 * DistanceComparator sorts businesses by this distance.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solrafen.norranex.utils.DistanceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * A business found by a nearby or search control, from the app server or from the places
 * search. The distance is in kilometres from the user's location.
 */
public class Business implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    private String description = "";
    private String url = "";
    private String logo = "";
    /**
     * The only text field without a default, so it stays null unless setGoogleReference runs.
     */
    private String googleReference;
    /**
     * Stays 0.0 for a business parsed without coordinates, so such a business sorts before any
     * business with a positive distance.
     */
    private double distance;
    private List<Address> addresses = new ArrayList<>();
    private List<Phone> phones = new ArrayList<>();

    /**
     * Reads the server's "getBusinesses" reply: businesses/business with the child elements name,
     * description, url, logo, phone and address (formattedAddress, latitude, longitude). The
     * distance is measured from the user's location to the address.
     */
    public static BusinessesResult getBusinessesFromXml(String xmlResponse) {
        String nodeName = "businesses/business";
        Map<String, String> mapValueKey = new HashMap<String, String>();
        mapValueKey.put("name", "name");
        mapValueKey.put("description", "description");
        mapValueKey.put("url", "url");
        mapValueKey.put("logo", "logo");
        mapValueKey.put("phone", "phone");
        mapValueKey.put("formattedAddress", "address/formattedAddress");
        mapValueKey.put("latitude", "address/latitude");
        mapValueKey.put("longitude", "address/longitude");
        // The double cast through the raw ArrayList turns the parser's result into a list of
        // string maps, one map per business node, keyed by the keys put into mapValueKey above.
        ArrayList<HashMap<String, String>> listHashBusinesses = (ArrayList<HashMap<String, String>>) (ArrayList) XMLWrapper
                .parseXml(xmlResponse, nodeName, mapValueKey);
        BusinessesResult result = new BusinessesResult();
        for (HashMap<String, String> map : listHashBusinesses) {
            Business business = new Business();
            business.setName(map.get("name"));
            business.setDescription(map.get("description"));
            business.setUrl(map.get("url"));
            business.setLogo(map.get("logo"));
            // A phone is added only when the phone text is non-empty, so a business can end up
            // with an empty phone list.
            if (!map.get("phone").isEmpty()) {
                Phone phone = new Phone();
                phone.setNumber(map.get("phone"));
                business.phones.add(phone);
            }
            // A business without coordinates has no address.
            if (!map.get("latitude").isEmpty() && !map.get("longitude").isEmpty()) {
                Address address = new Address();
                address.setFormattedAddress(map.get("formattedAddress"));
                // Double.parseDouble throws NumberFormatException on text that is not a number,
                // which ends the whole parse.
                address.setLatitude(Double.parseDouble(map.get("latitude")));
                address.setLongitude(Double.parseDouble(map.get("longitude")));
                business.addresses.add(address);
                business.setDistance(DistanceUtils.calcDistanceFromCurrentLocation(address));
            }
            result.businesses.add(business);
        }
        return result;
    }

    /**
     * Reads a business saved with getJson; null when the text is not one.
     */
    public static Business getBusinessFromJson(String json) {
        try {
            // Gson returns null for empty text. A JsonSyntaxException on malformed text is a
            // JsonParseException, so it is caught here, logged, and null is returned.
            return new Gson().fromJson(json, Business.class);
        } catch (JsonParseException e) {
            Timber.e(e, "Cannot read business");
            return null;
        }
    }

    public String getJson() {
        // Serializes every non-transient field, so the addresses and phones go out with the
        // business.
        return new Gson().toJson(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getGoogleReference() {
        return googleReference;
    }

    public void setGoogleReference(String googleReference) {
        this.googleReference = googleReference;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    /**
     * The businesses of one server reply.
     */
    public static class BusinessesResult {
        /**
         * Final, and handed out by getBisnesses as the list itself; getBusinessesFromXml fills it
         * directly through the field.
         */
        private final List<Business> businesses = new ArrayList<>();

        public List<Business> getBisnesses() {
            return businesses;
        }
    }
}
