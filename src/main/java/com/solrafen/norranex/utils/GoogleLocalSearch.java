/*
 * Builds request URLs for the Places web service (nearby search, place details and photos) and for
 * a web search, and turns their JSON replies into Business objects. A nearby-search reply goes
 * through getBusinessesList, which converts each result with jsonToBusiness, drops repeats and
 * sorts the rest. A details reply is merged into an existing Business by addInfoToBusiness, which
 * may also set its logo from getPhotoUrl. A web-search reply goes through getResultsByGoogleSearch
 * and getResultFromObj.
 */
package com.solrafen.norranex.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.comparators.DistanceComparator;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.Phone;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class GoogleLocalSearch {

    private static final String KEY = "YOUR_GOOGLE_API_KEY";

    /**
     * Matches the signature of getBusinessesList, so a method reference to it fits here.
     */
    public interface SearchResultParser {
        List<Business> parse(String data) throws UnsupportedEncodingException;
    }

    public static String getNearByUrl(double lat, double lon, String searchTerm) throws UnsupportedEncodingException {
        // Each %s turns a double into its Double.toString form, so the decimal point never depends
        // on the locale: lat 51.5 and lon -0.12 give location=51.5,-0.12.
        String url = placesApiBase() + "/nearbysearch/json?sensor=true&location=%s,%s&keyword=%s&key=%s&rankby=distance";
        // The keyword is URL-encoded as UTF-8, so "coffee shop" becomes "coffee+shop"; the
        // reference and photo reference in the other URLs are inserted without encoding.
        String encodedSearch = URLEncoder.encode(searchTerm, "UTF-8");
        return String.format(url, lat, lon, encodedSearch, KEY);
    }

    public static String getPlaceDetailsUrl(String currRef) {
        String url = placesApiBase() + "/details/json?sensor=true&reference=%s&key=%s";
        return String.format(url, currRef, KEY);
    }

    /**
     * The query is appended as given; callers must encode it themselves. The search's URL is the
     * webSearchUrl setting.
     */
    public static String getWebSearchUrl(String query) {
        return NorranexApplication.getContext().getString(R.string.webSearchUrl) + "?v=1.0&num=40&rsz=8&q=" + query;
    }

    /**
     * The Places web service's base URL, the placesApiBase setting.
     */
    private static String placesApiBase() {
        return NorranexApplication.getContext().getString(R.string.placesApiBase);
    }

    public static String getPhotoUrl(String reference) {
        String url = placesApiBase() + "/photo?maxwidth=400&photoreference=%s&sensor=true&key=%s";
        return String.format(url, reference, KEY);
    }

    /**
     * Returns an empty list when responseStatus is not "200"; a numeric 200 also matches, because
     * getAsString gives its text.
     */
    public static List<Business> getResultsByGoogleSearch(String data) {
        List<Business> result = new ArrayList<>();
        JsonParser jp = new JsonParser();
        JsonElement parsedObject = jp.parse(data);
        // If responseStatus, responseData or results is absent, get returns null and the chained
        // call throws.
        if (parsedObject.getAsJsonObject().get("responseStatus").getAsString().equals("200")) {
            JsonObject responseData = parsedObject.getAsJsonObject().get("responseData").getAsJsonObject();
            JsonArray resultsObject = responseData.get("results").getAsJsonArray();
            for (int i = 0; i < resultsObject.size(); i++) {
                result.add(getResultFromObj(resultsObject.get(i).getAsJsonObject()));
            }
        }
        return result;
    }

    private static Business getResultFromObj(JsonObject object) {
        Business obj = new Business();
        // url, titleNoFormatting and content must all be present; tags are stripped from the title
        // and the content.
        obj.setUrl(object.get("url").getAsString());
        String title = object.get("titleNoFormatting").getAsString();
        obj.setName(Utils.removeTags(title));
        String content = object.get("content").getAsString();
        obj.setDescription(Utils.removeTags(content));
        return obj;
    }

    public static List<Business> getBusinessesList(String data) throws UnsupportedEncodingException {
        List<Business> businessList = new ArrayList<>();
        JsonParser jp = new JsonParser();
        JsonElement parsedObject = jp.parse(data);

        // Reset for each result; true only when an already kept business has the same name and
        // first address.
        Boolean isFound = false;
        // Any status other than "OK" yields an empty list.
        if (parsedObject.getAsJsonObject().get("status").getAsString().equals("OK")) {
            JsonArray resultsArray = parsedObject.getAsJsonObject().get("results").getAsJsonArray();
            for (int i = 0; i < resultsArray.size(); i++) {
                Business business = jsonToBusiness(resultsArray.get(i).getAsJsonObject());
                isFound = false;
                // skip duplicates with the same name and first address
                for (Business b : businessList) {
                    if (b.getName().equals(business.getName())) {
                        // Only the first address is compared, by its toString; every business kept
                        // so far has one, since jsonToBusiness always adds exactly one.
                        if (business.getAddresses().size() > 0 && business.getAddresses().get(0).toString().equals(b.getAddresses().get(0).toString())) {
                            isFound = true;
                            break;
                        }
                    }
                }
                // The first of a set of repeats is kept and later ones are dropped.
                if (!isFound) businessList.add(business);
            }
        }
        // Sorting runs after duplicate removal, so it only orders the entries that were kept.
        Collections.sort(businessList, new DistanceComparator());
        return businessList;
    }

    /**
     * Name and icon are optional, but geometry.location.lat/lng and reference must be present or
     * this throws.
     */
    private static Business jsonToBusiness(JsonObject object) {
        Business business = new Business();
        JsonElement name = object.get("name");
        if (name != null) {
            // Tags are removed first, then HTML entities are decoded, so "Joe&#39;s" becomes
            // "Joe's".
            business.setName(StringEscapeUtils.unescapeHtml4(Utils.removeTags(name.getAsString())));
        }
        JsonElement icon = object.get("icon");
        if (icon != null) {
            business.setLogo(icon.getAsString());
        }
        ArrayList<Address> addresses = new ArrayList<>();
        // The only address built here holds coordinates alone; addInfoToBusiness can later replace
        // it with one that has a formatted address.
        Address address = new Address();
        JsonObject geometry = object.get("geometry").getAsJsonObject();
        JsonObject location = geometry.get("location").getAsJsonObject();
        address.setLatitude(location.get("lat").getAsDouble());
        address.setLongitude(location.get("lng").getAsDouble());
        addresses.add(address);
        business.setAddresses(addresses);
        if (business.getAddresses().size() > 0)
            business.setDistance(DistanceUtils.calcDistanceFromCurrentLocation(business.getAddresses().get(0)));
        // Kept for the reference parameter of a details request built by getPlaceDetailsUrl.
        business.setGoogleReference(object.get("reference").getAsString());
        return business;
    }

    /**
     * Mutates and returns the same Business; when status is not "OK" it comes back unchanged.
     */
    public static Business addInfoToBusiness(Business business, String data) {
        JsonParser jp = new JsonParser();
        JsonElement parsedObject = jp.parse(data);
        if (parsedObject.getAsJsonObject().get("status").getAsString().equals("OK")) {
            JsonObject result = parsedObject.getAsJsonObject().get("result").getAsJsonObject();
            // The business's own website is preferred; the listing's url is used only when website
            // is missing.
            JsonElement url = result.get("website");
            if (url == null) {
                url = result.get("url");
            }
            if (url != null) {
                business.setUrl(url.getAsString());
            }
            List<Phone> phones = new ArrayList<>();
            JsonElement phone = result.get("international_phone_number");
            if (phone != null) {
                Phone phoneNumber = new Phone();
                phoneNumber.setNumber(phone.getAsString());
                phones.add(phoneNumber);
            }
            // Phones are always replaced, with an empty list when the reply has no international
            // number.
            business.setPhones(phones);
            List<Address> addresses = new ArrayList<>();
            JsonElement formatted = result.get("formatted_address");
            // Geometry is read only when formatted_address exists; without it the address list is
            // replaced by an empty one, dropping the coordinates set by jsonToBusiness.
            if (formatted != null) {
                Address address = new Address();
                JsonObject geometry = result.get("geometry").getAsJsonObject();
                JsonObject location = geometry.get("location").getAsJsonObject();
                address.setLatitude(location.get("lat").getAsDouble());
                address.setLongitude(location.get("lng").getAsDouble());
                address.setFormattedAddress(formatted.getAsString());
                addresses.add(address);
            }
            business.setAddresses(addresses);
            JsonElement photos = result.get("photos");
            if (photos != null && photos.isJsonArray()) {
                JsonArray photosArr = photos.getAsJsonArray();
                if (photosArr.size() > 0) {
                    // The first photo's URL replaces any icon set earlier as the logo.
                    business.setLogo(getPhotoUrl(photosArr.get(0).getAsJsonObject().get("photo_reference").getAsString()));
                }
            }
        }
        return business;
    }

}
