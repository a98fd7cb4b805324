/*
 * Payment-card input value that wraps a CreditCard holding number, expiry, CVC, cardholder and
 * billing address fields. Text assigned to the value is parsed as four "&"-separated fields into a
 * new card, while reading the text gives back only the card number. Emptiness comes from the card
 * itself rather than a flag: a missing card, or one lacking number, CVC, month or year, counts as
 * empty.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.payments.CreditCardImpl;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SCardInputValue extends SValue {
    private CreditCard creditCard;

    public SCardInputValue() {
    }

    public SCardInputValue(String controlId) {
        super(controlId);
    }

    @Override
    public String getTextValue() {
        // Relies on isEmpty below, which is true whenever the card is null, so getNumber is never
        // called on a missing card.
        return isEmpty() ? "" : creditCard.getNumber();
    }

    @Override
    public SCardInputValue clone(String controlId) {
        SCardInputValue clone = new SCardInputValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    protected final void copyTo(SCardInputValue clone) {
        super.copyTo(clone);
        // The clone holds the same CreditCard object, so a change made through its setters appears
        // in both values.
        clone.creditCard = creditCard;
    }

    @Override
    public void setTextValue(final String textValue) {
        // A fresh card replaces the old one on each call; malformed text gives a card with no
        // fields set, which reads as empty.
        setCreditCard(CreditCard.parseTextValue(textValue));
    }

    @Override
    public boolean isEmpty() {
        // The card alone decides: it is empty when null or when it lacks any of number, CVC, month
        // or year.
        return creditCard == null || creditCard.isEmpty();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a plain
        // SCardInputValue.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final SCardInputValue that = (SCardInputValue) o;

        if (creditCard != null ? !creditCard.equals(that.creditCard) : that.creditCard != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (creditCard != null ? creditCard.hashCode() : 0);
        return result;
    }

    /**
     * Card details with chainable setters that each return this. Only number, CVC and expiry take
     * part in equality and emptiness; brand, card id, cardholder and address fields default to ""
     * and are ignored by both.
     */
    public static class CreditCard implements CreditCardImpl, Serializable {
        /**
         * Separator used by parseTextValue; split treats it as a regular expression, in which "&"
         * has no special meaning.
         */
        public static final String dividerSign = "&";

        private static final long serialVersionUID = 5740405921432576034L;

        private String brand = "";
        /**
         * Number and CVC start null, unlike the other strings, so a new card is empty until both
         * are set.
         */
        private String number;
        private int expMonth = 0;
        private int expYear = 0;
        private String cvc;
        private String cardholderName = "";
        private String addressLine1 = "";
        private String addressLine2 = "";
        private String addressCity = "";
        private String addressState = "";
        private String addressCountry = "";
        private String addressZip = "";
        private String cardId = "";

        public CreditCard setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        public CreditCard setCardId(String cardId) {
            this.cardId = cardId;
            return this;
        }

        public CreditCard setNumber(String number) {
            this.number = number;
            return this;
        }

        public CreditCard setExpMonth(int expMonth) {
            this.expMonth = expMonth;
            return this;
        }

        public CreditCard setExpMonth(String expMonth) {
            // Unparseable input, including null, leaves the month at 0, which makes the card count
            // as empty; "07" gives 7.
            int iExpMonth = 0;
            try {
                iExpMonth = Integer.parseInt(expMonth);
            } catch (NumberFormatException e) {

            }

            this.expMonth = iExpMonth;
            return this;
        }

        public CreditCard setExpYear(int expYear) {
            this.expYear = expYear;
            return this;
        }

        public CreditCard setExpYear(String expYear) {
            // Same fallback as the month: bad or null input gives 0 and an empty card.
            int iExpYear = 0;
            try {
                iExpYear = Integer.parseInt(expYear);
            } catch (NumberFormatException e) {

            }

            this.expYear = iExpYear;
            return this;
        }

        public CreditCard setCvc(String cvc) {
            this.cvc = cvc;
            return this;
        }

        public CreditCard setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }

        public CreditCard setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }

        public CreditCard setAddressCity(String addressCity) {
            this.addressCity = addressCity;
            return this;
        }

        public CreditCard setAddressState(String addressState) {
            this.addressState = addressState;
            return this;
        }

        public CreditCard setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
            return this;
        }

        public CreditCard setAddressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        public CreditCard setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        public String getBrand() {
            return brand;
        }

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public int getExpMonth() {
            return expMonth;
        }

        @Override
        public int getExpYear() {
            return expYear;
        }

        @Override
        public String getCVC() {
            return cvc;
        }

        @Override
        public String getCardholderName() {
            return cardholderName;
        }

        @Override
        public String getAddressLine1() {
            return addressLine1;
        }

        @Override
        public String getAddressLine2() {
            return addressLine2;
        }

        @Override
        public String getAddressCity() {
            return addressCity;
        }

        @Override
        public String getAddressState() {
            return addressState;
        }

        @Override
        public String getAddressZip() {
            return addressZip;
        }

        @Override
        public String getAddressCountry() {
            return addressCountry;
        }

        @Override
        public String getCardId() {
            return cardId;
        }

        public boolean isEmpty() {
            // Example: number "1234", CVC "999", month 7 and year 0 is empty because the year is
            // 0.
            return StringUtils.isEmpty(number) || StringUtils.isEmpty(cvc) || expMonth == 0 || expYear == 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final CreditCard that = (CreditCard) o;

            if (expMonth != that.expMonth) return false;
            if (expYear != that.expYear) return false;
            if (number != null ? !number.equals(that.number) : that.number != null) return false;
            if (cvc != null ? !cvc.equals(that.cvc) : that.cvc != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, so equal cards always have equal hash codes.
            int result = number != null ? number.hashCode() : 0;
            result = 31 * result + (cvc != null ? cvc.hashCode() : 0);
            result = 31 * result + expMonth;
            result = 31 * result + expYear;
            return result;
        }

        /**
         * Expects "number&year&month&cvc", with the year before the month; textValue must not be
         * null, since isEmpty is called on it.
         */
        public static CreditCard parseTextValue(final String textValue) {
            CreditCard creditCard = new CreditCard();
            if (!textValue.isEmpty()) {
                // String.split drops trailing empty fields, so "1234&2030&07&" gives three tokens
                // and is rejected, while "1234&2030&07&999" sets year 2030, month 7 and CVC "999".
                String[] tokens = textValue.split(dividerSign);
                if (tokens.length == 4) {
                    creditCard.setNumber(tokens[0]);
                    creditCard.setExpYear(tokens[1]);
                    creditCard.setExpMonth(tokens[2]);
                    creditCard.setCvc(tokens[3]);
                } else {
                    // card data is not written to the log
                    Timber.d("Can not parse credit card from string");
                }
            }

            return creditCard;
        }
    }
}
