/*
 * validateCard joins the three checks with &&, so it stops at the first one that fails. Number
 * checks go through normalize, which strips spaces and dashes. The CVC check calls getType on the
 * same number to choose the required length. The expiry check reads the device clock, so the same
 * card can pass today and fail in a later month.
 */
package com.solrafen.norranex.payments.util;

import com.solrafen.norranex.payments.CreditCardImpl;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Checks a card before it is sent to the gateway: the number (length and Luhn check digit), the
 * expiry (a real month, not past) and the CVC (3 digits, 4 for American Express); names the brand
 * from the number's prefix.
 */
public class CreditCardValidator {
    private static final String AMERICAN_EXPRESS = "American Express";
    private static final String VISA = "Visa";
    private static final String MASTERCARD = "MasterCard";
    private static final String DISCOVER = "Discover";
    private static final String JCB = "JCB";
    private static final String DINERS_CLUB = "Diners Club";
    private static final String UNKNOWN = "Unknown";

    private static final Pattern AMERICAN_EXPRESS_PREFIX = Pattern.compile("^3[47]");
    private static final Pattern VISA_PREFIX = Pattern.compile("^4");
    /**
     * The 2-series alternatives together cover prefixes 2221 through 2720, alongside the older 51
     * to 55 range.
     */
    private static final Pattern MASTERCARD_PREFIX = Pattern.compile("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)");
    private static final Pattern DISCOVER_PREFIX = Pattern.compile("^(6011|65|64[4-9])");
    /**
     * 35 followed by 28, 29 or 3 to 8 covers prefixes 3528 through 3589.
     */
    private static final Pattern JCB_PREFIX = Pattern.compile("^35(2[89]|[3-8])");
    private static final Pattern DINERS_CLUB_PREFIX = Pattern.compile("^(30[0-5]|36|38)");

    public boolean validateCard(CreditCardImpl card) {
        return validateNumber(card.getNumber())
                && validateExpiryDate(card.getExpYear(), card.getExpMonth())
                && validateCVC(card.getCVC(), card.getNumber());
    }

    /**
     * 12 to 19 digits, spaces and dashes aside, whose Luhn sum is a multiple of 10.
     */
    private boolean validateNumber(String number) {
        String digits = normalize(number);
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // Walks from the rightmost digit, doubling every second one; a doubled digit above 9 loses
        // 9, which equals adding its two digits. For 4111111111111111, the doubled digits give 8
        // plus seven 2s, which is 22, and the others give eight 1s, which is 8, so the sum is 30
        // and the number passes.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * A two-digit year counts from 2000. The card is valid to the end of its expiry month.
     */
    public boolean validateExpiryDate(int year, int month) {
        // Month 0 or 13 and a year of 0 or less are rejected before any date arithmetic.
        if (month < 1 || month > 12 || year < 1) {
            return false;
        }
        // A year of 27 becomes 2027 and 2027 stays 2027, but a three-digit year such as 127 is
        // kept as is and so always counts as past.
        int fullYear = year < 100 ? 2000 + year : year;
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1 to compare with the card's 1 to 12 month.
        int currentMonth = now.get(Calendar.MONTH) + 1;
        // month >= currentMonth keeps the card valid through its whole expiry month: an expiry of
        // month 5 in the current year passes while the clock is in month 5 and fails from month 6.
        return fullYear > currentYear || (fullYear == currentYear && month >= currentMonth);
    }

    private boolean validateCVC(String cvc, String number) {
        if (cvc == null) {
            return false;
        }
        String trimmed = cvc.trim();
        // The brand comes from the number, so an American Express number needs exactly 4 digits
        // and every other brand, Unknown included, exactly 3; whitespace around the CVC is
        // ignored.
        return AMERICAN_EXPRESS.equals(getType(number)) ? trimmed.matches("\\d{4}") : trimmed.matches("\\d{3}");
    }

    /**
     * @return the brand, "Unknown" for a number of no known brand, "" without a number
     */
    public String getType(String number) {
        String digits = normalize(number);
        // Checked before the patterns, so a null number, or one made only of spaces and dashes,
        // gives "" rather than "Unknown".
        if (digits.isEmpty()) {
            return "";
        }
        // The prefix patterns do not overlap, so the first match is the only one; they test the
        // prefix only, not the length.
        if (AMERICAN_EXPRESS_PREFIX.matcher(digits).find()) {
            return AMERICAN_EXPRESS;
        } else if (VISA_PREFIX.matcher(digits).find()) {
            return VISA;
        } else if (MASTERCARD_PREFIX.matcher(digits).find()) {
            return MASTERCARD;
        } else if (DISCOVER_PREFIX.matcher(digits).find()) {
            return DISCOVER;
        } else if (JCB_PREFIX.matcher(digits).find()) {
            return JCB;
        } else if (DINERS_CLUB_PREFIX.matcher(digits).find()) {
            return DINERS_CLUB;
        }
        return UNKNOWN;
    }

    private static String normalize(String number) {
        // Turns "4111-1111 1111 1111" into 16 plain digits and turns null into "", which
        // validateNumber rejects and getType reports as "".
        return number == null ? "" : number.replaceAll("[\\s-]", "");
    }
}
