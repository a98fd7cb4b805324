/*
 * Checks the formula language by evaluating formula text directly and comparing the text it
 * returns: arithmetic, dates, booleans with IF, string methods and syntax errors. Each test goes
 * through eval, which calls FormulasEngine.getExpressionResultString directly, so a parse failure
 * reaches the test as an exception instead of an empty value. setUp pins the JVM's default zone to
 * UTC and tearDown restores the saved one, so time results do not depend on the machine running
 * the tests.
 */
package com.solrafen.norranex.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The formula grammar through FormulasEngine's parse entry, with the result-type wrappers that
 * executeExpression adds (executeExpression itself first replaces the app's user and device tags).
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaGrammarTest {

    /**
     * The default zone in force before the test, kept so tearDown can restore it; the default is
     * JVM-wide and would otherwise carry over into later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // With UTC as the default, DATE{"2024-03-15T10:00:00Z"} + 3600 formats as 11:00 AM; in any
        // other zone the expected strings would shift.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static String eval(String formula) throws Exception {
        return FormulasEngine.getExpressionResultString(formula);
    }

    @Test
    public void arithmeticFollowsPrecedenceAndLeftAssociativity() throws Exception {
        // 1 + 2 * 3 gives 7, not 9, so * binds tighter than +.
        assertEquals("7", eval("IN_TEXT(1 + 2 * 3)"));
        assertEquals("9", eval("IN_TEXT((1 + 2) * 3)"));
        // 10 - 4 - 3 gives 3, where grouping from the right would give 9.
        assertEquals("3", eval("IN_TEXT(10 - 4 - 3)"));
        // -2 * 3 + 10 % 4 is -6 + 2 = -4.
        assertEquals("-4", eval("IN_TEXT(-2 * 3 + 10 % 4)"));
        // 7 / 2 is 3.5, so division is not integer division.
        assertEquals("3.5", eval("IN_TEXT(7 / 2)"));
        assertEquals("10", eval("IN_TEXT(NUMBER{\"2.50\"} * NUMBER{\"4\"})"));
        // The second argument of IN_TEXT limits the decimals, so 3.14159 shows as 3.14.
        assertEquals("3.14", eval("IN_TEXT(NUMBER{\"3.14159\"}, 2)"));
        // 2.675 rounds to 2.68, not to the 2.67 that rounding the nearest double gives, so ROUND
        // works on the decimal value.
        assertEquals("2.68", eval("IN_TEXT(ROUND(NUMBER{\"2.675\"}, 2))"));
        // An empty number field makes the result empty rather than zero.
        assertEquals("", eval("IN_TEXT(NUMBER{\"\"} + 1)"));
        // Read as (true && true) || false, which is true.
        assertEquals("true", eval("BOOLEAN_OPERATION(1 + 1 == 2 && 3 > 2 || 1 > 5)"));
    }

    @Test
    public void datesParseFormatAndSubtract() throws Exception {
        assertEquals("3/15/2024", eval("GET_DATE(DATE{\"2024-03-15\"})"));
        assertEquals("10:30 AM", eval("GET_TIME(DATE{\"10:30:00\"})"));
        // March 1 to March 15 is 14 days.
        assertEquals("14", eval("IN_TEXT(IN_DAYS(DATE{\"2024-03-15\"}, DATE{\"2024-03-01\"}))"));
        // A date minus a date is in seconds, and seconds added to a date give a date.
        assertEquals("1800", eval("IN_TEXT(DATE{\"2024-03-15T10:00:00Z\"} - DATE{\"2024-03-15T09:30:00Z\"})"));
        // Adding 3600 seconds moves 10:00 UTC to 11:00, shown in the default zone set in setUp.
        assertEquals("3/15/2024 11:00 AM", eval("DATE_OPERATION(DATE{\"2024-03-15T10:00:00Z\"} + 3600)"));
        assertEquals("3", eval("IN_TEXT(MONTH(DATE{\"2024-03-15\"}))"));
        assertEquals("5", eval("IN_TEXT(WEEKDAY(DATE{\"2024-03-15\"}))"));
        // 86400 seconds is one day, which carries the 15th to the 16th.
        assertEquals("3/16/2024", eval("GET_DATE(DATE{\"2024-03-15\"} + 86400)"));
        // Text is read in the app's local date form.
        assertEquals("3/15/2024", eval("GET_DATE(\"3/15/2024\")"));
        assertEquals("", eval("GET_DATE(DATE{\"\"})"));
    }

    @Test
    public void booleansAndIf() throws Exception {
        assertEquals("true", eval("BOOLEAN_OPERATION(IF(NUMBER{\"5\"} > 3, true, false))"));
        assertEquals("big", eval("IF(NUMBER{\"5\"} >= 5, \"big\", \"small\")"));
        // The branch not taken does not fail the formula.
        assertEquals("0", eval("IN_TEXT(IF(NUMBER{\"0\"} == 0, 0, 10 / NUMBER{\"0\"}))"));
        assertEquals("false", eval("BOOLEAN_OPERATION(!STRING{\"true\"})"));
        assertEquals("true", eval("BOOLEAN_OPERATION(IS_EMPTY(STRING{\"\"}) && !IS_EMPTY(NUMBER{\"1\"}))"));
        // NUMBER{"2.0"} == 2 holds, so numbers compare by value and not by their text.
        assertEquals("true", eval("BOOLEAN_OPERATION(STRING{\"abc\"} == \"abc\" && NUMBER{\"2.0\"} == 2)"));
        // An empty number makes the comparison false instead of failing.
        assertEquals("false", eval("BOOLEAN_OPERATION(NUMBER{\"\"} > 0)"));
    }

    @Test
    public void stringsJoinAndSlice() throws Exception {
        assertEquals("Jane Doe", eval("STRING{\"Jane\"} + \" \" + STRING{\"Doe\"}"));
        // The number 12.50 joins the text as 12.5, without its trailing zero.
        assertEquals("Total: 12.5", eval("\"Total: \" + NUMBER{\"12.50\"}"));
        // In "invoice-42" the hyphen sits at index 7, counting from 0; substring(8) then gives
        // "42", and substring(2, 4) takes indices 2 and 3 of "abcdef".
        assertEquals("7", eval("IN_TEXT(STRING{\"invoice-42\"}.indexOf(\"-\"))"));
        assertEquals("42", eval("STRING{\"invoice-42\"}.substring(8)"));
        assertEquals("cd", eval("STRING{\"abcdef\"}.substring(2, 4)"));
        assertEquals("true", eval("BOOLEAN_OPERATION(STRING{\"Paid\"}.equalsIgnoreCase(\"PAID\"))"));
    }

    // The parse throws; executeExpression catches it and gives null, so the field shows nothing.
    @Test
    public void syntaxErrorGivesNoValue() {
        // The formulas are malformed in turn: a missing operand, an unclosed parenthesis, two
        // operands with no operator, and a character outside the language.
        assertThrows(Exception.class, () -> eval("IN_TEXT(1 +)"));
        assertThrows(Exception.class, () -> eval("IN_TEXT((1 + 2)"));
        assertThrows(Exception.class, () -> eval("IN_TEXT(1 2)"));
        assertThrows(Exception.class, () -> eval("IN_TEXT(1 # 2)"));
        // A tag that no value replaced stays in the text and is not part of the language.
        assertThrows(Exception.class, () -> eval("IN_TEXT(<price> * 2)"));
    }
}
