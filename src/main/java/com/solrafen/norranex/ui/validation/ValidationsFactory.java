/*
 * Builds the stateless Validation lambdas that forms attach to their inputs. Status 1 marks a
 * missing required value and status 2 a value of the wrong format or size; each failure carries a
 * localization key for its message. Text is trimmed before pattern checks but not before length
 * checks.
 */
package com.solrafen.norranex.ui.validation;

import android.util.Patterns;

import com.solrafen.norranex.values.SValue;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The rules of the inputs. A format rule lets an empty value pass: whether a value is needed at all
 * is the empty() rule's business (required inputs).
 */
public class ValidationsFactory {

    /**
     * Length counts every character of the text value, spaces included.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;

    private ValidationsFactory() {
    }

    private static boolean isEmptyValue(SValue value) {
        // Text made only of whitespace counts as empty. A required input holding "   " therefore
        // fails, while every format rule lets it pass.
        return value == null || value.isEmpty() || StringUtils.isBlank(value.getTextValue());
    }

    /**
     * Fails for a missing or empty value.
     */
    public static Validation empty() {
        return value -> isEmptyValue(value) ? new ValidationResult(1, "requiredFieldMessage") : ValidationResult.OK;
    }

    public static Validation email() {
        return pattern(Patterns.EMAIL_ADDRESS, "invalidEmailMessage");
    }

    public static Validation webAddress() {
        return pattern(Patterns.WEB_URL, "invalidWebAddressMessage");
    }

    public static Validation phone() {
        return pattern(Patterns.PHONE, "invalidPhoneMessage");
    }

    /**
     * Three, two and four digits, as the input's mask writes them: 123-45-6789.
     */
    public static Validation ssn() {
        // Without the dashes the value fails: 123456789 is rejected.
        return pattern(Pattern.compile("\\d{3}-\\d{2}-\\d{4}"), "invalidSsnMessage");
    }

    /**
     * Five digits, optionally followed by a dash and four more.
     */
    public static Validation zip() {
        // 12345 and 12345-6789 pass; 1234 and 12345-678 fail.
        return pattern(Pattern.compile("\\d{5}(-\\d{4})?"), "invalidZipMessage");
    }

    /**
     * The config's own pattern, applied when a value is checked.
     */
    public static Validation customRegex(String regex) {
        // String.matches compiles the regex on every check and must match the whole trimmed text.
        // A regex that does not compile throws PatternSyntaxException when a value is checked, not
        // here.
        return value -> isEmptyValue(value) || value.getTextValue().trim().matches(regex)
                ? ValidationResult.OK
                : new ValidationResult(2, "invalidValueMessage");
    }

    public static Validation password() {
        return value -> isEmptyValue(value) || value.getTextValue().length() >= PASSWORD_MIN_LENGTH
                ? ValidationResult.OK
                : new ValidationResult(2, "invalidPasswordMessage");
    }

    public static Validation maxChars(int maxChars) {
        // With maxChars 10, "abcdefghij" passes and "abcdefghijk" fails.
        return value -> isEmptyValue(value) || value.getTextValue().length() <= maxChars
                ? ValidationResult.OK
                : new ValidationResult(2, "maxCharsExceededMessage");
    }

    /**
     * The text is read as a number once grouping commas and currency signs are left out.
     */
    public static Validation maxNumber(BigDecimal maxNumber) {
        return value -> {
            if (isEmptyValue(value)) {
                return ValidationResult.OK;
            }
            // Every character that is not a digit, dot or minus is dropped, so "$1,250.50" becomes
            // "1250.50". What is left may still not be a number, as with "1.2.3", "-" or the empty
            // result of "abc"; those fail with invalidNumberMessage.
            String text = value.getTextValue().replaceAll("[^0-9.\\-]", "");
            try {
                // compareTo ignores scale, so 100.00 against a maximum of 100 passes.
                return new BigDecimal(text).compareTo(maxNumber) <= 0
                        ? ValidationResult.OK
                        : new ValidationResult(2, "maxNumberExceededMessage");
            } catch (NumberFormatException e) {
                return new ValidationResult(2, "invalidNumberMessage");
            }
        };
    }

    private static Validation pattern(Pattern pattern, String message) {
        return value -> isEmptyValue(value) || pattern.matcher(value.getTextValue().trim()).matches()
                ? ValidationResult.OK
                : new ValidationResult(2, message);
    }
}
