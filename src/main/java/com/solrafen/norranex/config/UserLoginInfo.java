/*
 * Holds the signed-in user's profile and resolves "<user...>" placeholder tags in text. Instances
 * come from from(NorranexUser), the setters or the shared anonymous EMPTY_USER. replaceUserTags
 * substitutes profile fields first, then hands off to replaceUserLocation. That step reads the
 * device location and address from the application singleton and geocodes only when an address tag
 * is present. With isForMath set, every substituted value is wrapped as STRING{"..."} for formula
 * evaluation.
 */
package com.solrafen.norranex.config;

import android.location.Address;
import android.location.Location;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.network.responses.NorranexUser;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class UserLoginInfo {
    /**
     * Every placeholder token that replaceUserTags and replaceUserLocation substitute.
     */
    public static final String[] USER_VALUES = new String[]{
            "<user.userName>",
            "<user.emailAddress>",
            "<user.memberId>",
            "<user.guid>",
            "<user.userType>",
            "<user.location>",
            "<user.company>",
            "<user.companyId>",
            "<user.location.latitude>",
            "<user.location.longitude>",
            "<user.location.textAddress>",
            "<user.location.textAddress.city>",
            "<user.location.textAddress.country>",
            "<user.location.textAddress.region>",
            "<user.location.textAddress.zip>",
    };

    /**
     * Shared anonymous instance. The static block below runs after its field initializers and
     * changes memberId to "-1", which replaceUserTags maps back to "". Because it stays mutable
     * through the setters, any change affects every user of it.
     */
    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();

    static {
        EMPTY_USER.setId(-1);
        EMPTY_USER.setMemberId("-1");
        EMPTY_USER.setUserType("anonymous");
        EMPTY_USER.setName("");
        EMPTY_USER.setEmail("");
    }

    /**
     * -1 marks an anonymous user; isAnonymous and getID rely on this value.
     */
    private Integer id = -1;
    private String email = "";
    private String name = "";
    private String phone = "";
    private String latitude = "";
    private String longitude = "";
    private String locationName = "";
    private String memberId = "";
    private String companyId = "";
    private String company = "";
    private String companySize = null;
    private String userType = "anonymous";
    private String userGuid = "";
    private boolean externalSystemUser = false;
    private boolean isActivated = true;

    public void setExternalSystemUser(boolean externalSystemUser) {
        this.externalSystemUser = externalSystemUser;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Deprecated
    public Integer getId() {
        return id;
    }

    /**
     * Unlike getId, this never returns null: a null id is reported as -1.
     */
    public int getID() {
        return id == null ? -1 : id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * A null user yields a default anonymous instance (id -1, type "anonymous", empty strings).
     * For a non-null user, getLocation must not return null, since it is dereferenced directly.
     * externalSystemUser is not copied and stays false.
     */
    public static UserLoginInfo from(NorranexUser user) {
        UserLoginInfo info = new UserLoginInfo();
        if (user != null) {
            info.id = user.getId();
            info.email = user.getEmail();
            info.phone = user.getPhone();
            info.name = user.getName();
            info.userType = user.getUserType();
            info.userGuid = user.getUserGuid();
            info.memberId = user.getMemberId();
            info.company = user.getCompany();
            info.companySize = user.getCompanySize();
            info.companyId = user.getCompanyId();
            info.isActivated = user.isActivated();
            NorranexUser.Location location = user.getLocation();
            info.latitude = location.getLatitude();
            info.longitude = location.getLongitude();
            info.locationName = location.getLocationName();
        }
        return info;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }

    public static String replaceUserTags(String string, UserLoginInfo user) {
        return replaceUserTags(string, user, false);
    }

    public static String replaceUserTags(String string, UserLoginInfo user, boolean isForMath) {
        // Text without "<user" is returned unchanged and no location lookup happens. The input
        // string must not be null.
        if (string.indexOf("<user") < 0) return string;
        // A null user is treated as an anonymous default, so every tag resolves to "" (or
        // STRING{""} for math).
        if (user == null) {
            user = new UserLoginInfo();
        }

        String name = user.getName();
        String email = user.getEmail();
        // The "-1" placeholder memberId of EMPTY_USER becomes empty text.
        String memberId = "-1".equals(user.getMemberId()) ? "" : user.getMemberId();
        String guid = user.getUserGuid();
        String userType = user.getUserType();
        String userCompany = user.getCompany();
        String userCompanyId = user.getCompanyId();

        // Formulas expect values wrapped as string literals
        if (isForMath) {
            // For example, a name abc becomes STRING{"abc"}.
            name = String.format("STRING{\"%s\"}", name);
            email = String.format("STRING{\"%s\"}", email);
            memberId = String.format("STRING{\"%s\"}", memberId);
            guid = String.format("STRING{\"%s\"}", guid);
            userType = String.format("STRING{\"%s\"}", userType);
            userCompany = String.format("STRING{\"%s\"}", userCompany);
            userCompanyId = String.format("STRING{\"%s\"}", userCompanyId);
        }
        
        // Each token ends with its closing ">", so <user.company> never matches inside
        // <user.companyId> and the order does not matter. In plain mode each value must be
        // non-null, because String.replace throws on a null replacement. In math mode a null is
        // formatted as the text null.
        string = string.
                replace("<user.userName>", name).
                replace("<user.emailAddress>", email).
                replace("<user.memberId>", memberId).
                replace("<user.guid>", guid).
                replace("<user.userType>", userType).
                replace("<user.company>", userCompany).
                replace("<user.companyId>", userCompanyId);
        // Location tags are resolved separately, because they need device state rather than
        // profile fields.
        return replaceUserLocation(string, isForMath);
    }

    private static String replaceUserLocation(String string, boolean isForMath) {

        // Skips reading the location and any geocoding when no location tag is present.
        if (!StringUtils.contains(string, "<user.location")) {
            return string;
        }

        // Uses the application's cached location and address; the address may still be null here.
        Location location = NorranexApplication.getInstance().getLocation();
        Address address = NorranexApplication.getInstance().getAddress();

        String latitude = "";
        String longitude = "";
        String textAddress = "";
        String locationString = "";

        String textAddress_cityString = "";
        String textAddress_stringAddress = "";
        String textAddress_region = "";
        String textAddress_country = "";
        String textAddress_zip = "";

        // With no location in plain mode, every value stays "", so the location tags are simply
        // erased.
        if (!Utils.isLocationEmpty(location)) {
            if (StringUtils.contains(string, "<user.location.textAddress")) {
                // Geocode only when an address tag is actually used
                if (address == null) {
                    // Geocodes only when no cached address exists; a failed lookup leaves address
                    // null.
                    address = LocationUtils.getAddressByLocation(location.getLatitude(), location.getLongitude());
                }
                if (address != null) {
                    locationString = Utils.checkStringForNull(LocationUtils.addressToString(address));
                    String thoroughfare = StringUtils.defaultString(address.getThoroughfare());
                    String subThoroughfare = StringUtils.defaultString(address.getSubThoroughfare());
                    // For example, "Main St" and "5" give "Main St, 5"; if either part is empty,
                    // only the other is used, without a comma.
                    textAddress_stringAddress = thoroughfare.isEmpty() || subThoroughfare.isEmpty()
                            ? thoroughfare + subThoroughfare : thoroughfare + ", " + subThoroughfare;
                    textAddress_cityString = Utils.checkStringForNull(address.getLocality());
                    textAddress_region = Utils.checkStringForNull(address.getAdminArea());
                    textAddress_country = Utils.checkStringForNull(address.getCountryName());
                    textAddress_zip = Utils.checkStringForNull(address.getPostalCode());
                } else {
                    // Address tags were requested but no address could be resolved, so each part
                    // reads "N/A".
                    locationString = "N/A";
                    textAddress_stringAddress = "N/A";
                    textAddress_cityString = "N/A";
                    textAddress_region = "N/A";
                    textAddress_country = "N/A";
                    textAddress_zip = "N/A";
                }
            }
            latitude = String.valueOf(location.getLatitude()).replace(",", ".");
            longitude = String.valueOf(location.getLongitude()).replace(",", ".");

            // For example, 51.5 and -0.12 give "51.5,-0.12", the value used for <user.location>.
            String latLng = String.format("%s,%s", latitude, longitude);

            if (isForMath) {
                latitude = String.format("STRING{\"%s\"}", latitude);
                longitude = String.format("STRING{\"%s\"}", longitude);
                latLng = String.format("STRING{\"%s\"}", latLng);
                // The full geocoded address moves into textAddress, because locationString is
                // reused for the coordinates just below.
                textAddress = String.format("STRING{\"%s\"}", locationString);
                textAddress_stringAddress = String.format("STRING{\"%s\"}", textAddress_stringAddress);
                textAddress_cityString = String.format("STRING{\"%s\"}", textAddress_cityString);
                textAddress_region = String.format("STRING{\"%s\"}", textAddress_region);
                textAddress_country = String.format("STRING{\"%s\"}", textAddress_country);
                textAddress_zip = String.format("STRING{\"%s\"}", textAddress_zip);
            } else {
                textAddress = locationString;
            }
            // From here on, <user.location> means coordinates, while <user.location.textAddress>
            // means the full address.
            locationString = latLng;
        } else if (isForMath) {
            // Math mode with no location still needs valid empty string literals, so every value
            // becomes STRING{""}.
            locationString = latitude = longitude = textAddress = textAddress_stringAddress = textAddress_cityString
                    = textAddress_region = textAddress_country = textAddress_zip = "STRING{\"\"}";
        }

        // Also resolves <user.location.textAddress.address>, the street-and-number value built
        // above.
        string = string
                .replace("<user.location>", locationString)
                .replace("<user.location.latitude>", latitude)
                .replace("<user.location.longitude>", longitude)
                .replace("<user.location.textAddress.address>", textAddress_stringAddress)
                .replace("<user.location.textAddress.city>", textAddress_cityString)
                .replace("<user.location.textAddress.region>", textAddress_region)
                .replace("<user.location.textAddress.country>", textAddress_country)
                .replace("<user.location.textAddress.zip>", textAddress_zip)
                .replace("<user.location.textAddress>", textAddress);
        return string;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanySize() {
        return companySize;
    }

    public void setCompanySize(String companySize) {
        this.companySize = companySize;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    /**
     * True for EMPTY_USER and for from(null), whose id is -1.
     */
    public boolean isAnonymous() {
        return id == -1;
    }

    @Override
    public String toString() {
        // For example, EMPTY_USER prints as "[, -1, anonymous]".
        return "[" + getEmail() + ", " + getID() + ", " + getUserType() + "]";
    }
}
