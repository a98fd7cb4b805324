/*
 * Holds the fields of a payment card in mutable form and implements CreditCardImpl for the payment
 * code. It can start empty or be copied from any other CreditCardImpl, then be filled field by
 * field from a form. The expiry setters also take text and fall back to 0 when it does not parse.
 * The Stripe charge code reads the card to choose between validating and tokenizing a new card and
 * charging a saved one by its cardId.
 */
package com.solrafen.norranex.payments.stripe;

import com.solrafen.norranex.payments.CreditCardImpl;

/**
 * The card of a payment or of a saved-card form, as it is sent to Stripe. Text fields start empty,
 * the expiry at 0; cardId is Stripe's id of a card the user saved before.
 */
public class StripeCard implements CreditCardImpl {
    private String number = "";
    private String cvc = "";
    private int expMonth = 0;
    private int expYear = 0;
    private String cardholderName = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String addressCity = "";
    private String addressState = "";
    private String addressCountry = "";
    private String addressZip = "";
    /**
     * An empty id marks a card typed in; the charge service treats any non-empty id as a saved
     * card.
     */
    private String cardId = "";
    /**
     * Starts false and is not copied by the copy constructor; CreditCardImpl has no accessor for
     * it.
     */
    private boolean rememberCard;

    public StripeCard() {
    }

    /**
     * Copies every CreditCardImpl field except rememberCard; values are assigned as given, so a
     * source getter that returns null replaces the empty default with null.
     */
    public StripeCard(CreditCardImpl card) {
        number = card.getNumber();
        expMonth = card.getExpMonth();
        expYear = card.getExpYear();
        cvc = card.getCVC();
        cardholderName = card.getCardholderName();
        addressLine1 = card.getAddressLine1();
        addressLine2 = card.getAddressLine2();
        addressCity = card.getAddressCity();
        addressState = card.getAddressState();
        addressCountry = card.getAddressCountry();
        addressZip = card.getAddressZip();
        cardId = card.getCardId();
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getCVC() {
        return cvc;
    }

    public void setCVC(String cvc) {
        this.cvc = cvc;
    }

    @Override
    public int getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        // No range check here, so a month of 13 is stored as is.
        this.expMonth = expMonth;
    }

    /**
     * Text that is not a number sets 0, which the validator rejects.
     */
    public void setExpMonth(String expMonth) {
        try {
            // Integer.parseInt does not trim: "07" gives 7, but " 7" and "7a" give 0; a null
            // string also lands in the catch and gives 0.
            this.expMonth = Integer.parseInt(expMonth);
        } catch (NumberFormatException e) {
            this.expMonth = 0;
        }
    }

    @Override
    public int getExpYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    /**
     * Text that is not a number sets 0, which the validator rejects.
     */
    public void setExpYear(String expYear) {
        try {
            // Parsed like the month; the number is stored as typed, so "27" stays 27 with no
            // century added, and text such as "2x" gives 0.
            this.expYear = Integer.parseInt(expYear);
        } catch (NumberFormatException e) {
            this.expYear = 0;
        }
    }

    @Override
    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    @Override
    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    @Override
    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    @Override
    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    @Override
    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    @Override
    public String getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }

    @Override
    public String getAddressZip() {
        return addressZip;
    }

    public void setAddressZip(String addressZip) {
        this.addressZip = addressZip;
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public boolean isRememberCard() {
        return rememberCard;
    }

    public void setRememberCard(boolean rememberCard) {
        this.rememberCard = rememberCard;
    }
}
