/*
 * Holds an address control's value as one Address object and derives its text, emptiness, equality
 * and hash from that object on top of SValue's state. clone builds a new value through copyTo and
 * then moves it to the given control id. Address keeps six optional string parts. Its isEmpty and
 * toString both treat blank parts as absent, so a value whose parts are all blank is empty and
 * shows as an empty string.
 */
package com.solrafen.norranex.values;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Address chosen in an address input; its text is the filled parts joined by ", ".
 */
public class SAddressInputValue extends SValue {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; both null and an all-blank Address count as empty.
     */
    private Address address;

    public SAddressInputValue() {
    }

    public SAddressInputValue(String controlId) {
        super(controlId);
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public String getTextValue() {
        // The isEmpty check comes first, so a null address never reaches toString.
        return isEmpty() ? "" : address.toString();
    }

    @Override
    public boolean isEmpty() {
        return address == null || address.isEmpty();
    }

    @Override
    public SAddressInputValue clone(String controlId) {
        // setControlId is the last step, so the clone ends up with the given id whatever copyTo
        // copied.
        SAddressInputValue clone = new SAddressInputValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    /**
     * Final, so subclasses cannot change what this copies; it adds the address after the fields
     * copied by super.copyTo.
     */
    protected final void copyTo(SAddressInputValue clone) {
        super.copyTo(clone);
        // Address is only replaced, never changed in place, so the clone shares it.
        clone.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SAddressInputValue that = (SAddressInputValue) o;

        // Parts are compared exactly as stored, so null and an empty string, or " Main" and
        // "Main", differ here even though toString shows them alike.
        return address != null ? address.equals(that.address) : that.address == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (address != null ? address.hashCode() : 0);
        return result;
    }

    /**
     * A postal address; setters return this so calls can be chained.
     */
    public static class Address implements Serializable {

        private static final long serialVersionUID = 1L;

        private String line1;
        private String line2;
        private String city;
        private String state;
        private String country;
        private String zip;

        public String getLine1() {
            return line1;
        }

        public Address setline1(String line1) {
            this.line1 = line1;
            return this;
        }

        public String getLine2() {
            return line2;
        }

        public Address setline2(String line2) {
            this.line2 = line2;
            return this;
        }

        public String getCity() {
            return city;
        }

        public Address setCity(String city) {
            this.city = city;
            return this;
        }

        public String getState() {
            return state;
        }

        public Address setState(String state) {
            this.state = state;
            return this;
        }

        public String getCountry() {
            return country;
        }

        public Address setCountry(String country) {
            this.country = country;
            return this;
        }

        public String getZip() {
            return zip;
        }

        public Address setZip(String zip) {
            this.zip = zip;
            return this;
        }

        /**
         * Empty when every part is null or blank.
         */
        public boolean isEmpty() {
            // Whitespace-only parts count as blank, e.g. line1 "  " with every other part null is
            // empty.
            return StringUtils.isAllBlank(line1, line2, city, state, country, zip);
        }

        /**
         * The non-blank parts in order, e.g. "1 Main St, Springfield, IL, US, 62701".
         */
        @Override
        public String toString() {
            List<String> parts = new ArrayList<>();
            // The order is fixed as line1, line2, city, state, country, zip, and each kept part is
            // trimmed. For example, line1 " 1 Main St " and city "Springfield" with the rest null
            // give "1 Main St, Springfield".
            for (String part : new String[]{line1, line2, city, state, country, zip}) {
                if (StringUtils.isNotBlank(part)) {
                    parts.add(part.trim());
                }
            }
            return StringUtils.join(parts, ", ");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Address that = (Address) o;

            return StringUtils.equals(line1, that.line1)
                    && StringUtils.equals(line2, that.line2)
                    && StringUtils.equals(city, that.city)
                    && StringUtils.equals(state, that.state)
                    && StringUtils.equals(country, that.country)
                    && StringUtils.equals(zip, that.zip);
        }

        @Override
        public int hashCode() {
            // Equal addresses give equal text and so equal hashes. Addresses that differ only in
            // blanks or spaces may share a hash, but equals still tells them apart.
            return toString().hashCode();
        }
    }
}
