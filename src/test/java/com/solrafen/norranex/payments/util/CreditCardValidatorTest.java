/*
 * Tests the card validator on its own: whole cards built from number, expiry and CVC, expiry dates
 * alone, and the brand read from a number's leading digits.
 */
package com.solrafen.norranex.payments.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrafen.norranex.payments.stripe.StripeCard;

import org.junit.Test;

import java.util.Calendar;

/** The card checks the payment and saved-card forms rest on. */
public class CreditCardValidatorTest {

    private final CreditCardValidator validator = new CreditCardValidator();

    @Test
    public void numberExpiryAndCvcAreEachChecked() {
        // Calendar months are zero-based, hence the + 1; expiries are built from the current year
        // so the test does not age.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

        // The first card expects spaces and dashes inside the number to be accepted. The Luhn case
        // changes only the last digit: for 4242424242424242 the eight doubled 4s give 64 and the
        // eight 2s give 16, 80 in all, a multiple of 10; ending in 1 gives 79 and fails.
        assertTrue(validator.validateCard(card("4242 4242-4242 4242", year + 1, 1, "123")));
        assertFalse("Luhn digit", validator.validateCard(card("4242424242424241", year + 1, 1, "123")));
        assertFalse("too short", validator.validateCard(card("42424242424", year + 1, 1, "123")));
        // A 37-prefixed 15-digit number is expected to need a four-digit CVC, while a 42-prefixed
        // number is expected to refuse four digits.
        assertFalse("3-digit CVC on American Express", validator.validateCard(card("378282246310005", year + 1, 1, "123")));
        assertTrue(validator.validateCard(card("378282246310005", year + 1, 1, "1234")));
        assertFalse("4-digit CVC on Visa", validator.validateCard(card("4242424242424242", year + 1, 1, "1234")));

        assertTrue("valid to the end of its month", validator.validateExpiryDate(year, month));
        // A year given as only its last two digits is expected to count as that full year; months
        // 0 and 13 lie outside 1 to 12 and are refused.
        assertTrue("two-digit year", validator.validateExpiryDate((year + 1) % 100, month));
        assertFalse(validator.validateExpiryDate(year - 1, 12));
        assertFalse(validator.validateExpiryDate(year + 1, 13));
        assertFalse(validator.validateExpiryDate(year + 1, 0));
    }

    @Test
    public void brandsComeFromTheNumbersPrefix() {
        assertEquals("Visa", validator.getType("4111111111111111"));
        assertEquals("MasterCard", validator.getType("2221000000000009"));
        assertEquals("American Express", validator.getType("371449635398431"));
        assertEquals("Discover", validator.getType("6011111111111117"));
        assertEquals("JCB", validator.getType("3530111333300000"));
        assertEquals("Diners Club", validator.getType("30569309025904"));
        // A prefix no brand claims gives "Unknown", while null gives the empty string rather than
        // an exception.
        assertEquals("Unknown", validator.getType("9999999999999995"));
        assertEquals("", validator.getType(null));
    }

    private static StripeCard card(String number, int year, int month, String cvc) {
        StripeCard card = new StripeCard();
        card.setNumber(number);
        card.setExpYear(year);
        card.setExpMonth(month);
        card.setCVC(cvc);
        return card;
    }
}
