/*
 * Evaluates formula strings. executeExpression first replaces user, device, subscription and
 * unfinished-submission tags. It then wraps the formula in a function call chosen by the target
 * DataType and parses it with the ANTLR-generated FormulaParser. Results go into a static cache
 * unless the text names a clock-, random- or connectivity-dependent function. The valueToString
 * overloads work in the other direction: they turn stored values into typed, quoted literals such
 * as NUMBER{"5"} that can be placed into a formula. Static helpers for numbers, dates, distances,
 * text and random values complete the class.
 */
package com.solrafen.norranex.formulas;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.RadioGroup;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.formulas.parser.FormulaLexer;
import com.solrafen.norranex.formulas.parser.FormulaParser;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SNumericValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FormulasEngine {
    /**
     * Maps the wrapped formula plus the DataType name to its result. The map is shared by all
     * callers and emptied only by clearCache.
     */
    private static HashMap<String, String> cache = new HashMap<>();
    /**
     * Captures text between a pair of angle brackets that holds no other bracket, e.g. "<age>"
     * gives group 1 "age".
     */
    public static final Pattern variablesPattern = Pattern.compile("<([^<>]*)>");

    /**
     * The US locale fixes the decimal separator to a dot. Grouping is turned off in the static
     * block, so 1234.5 formats as "1234.5" and not "1,234.5".
     */
    public static final DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    /**
     * Parses into BigDecimal instead of double, and formats with at most six fraction digits.
     */
    public static final DecimalFormat numberFieldValueFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    /**
     * Seeded with the time at class load and used only by rand.
     */
    private static Random randomGenerator = new Random(System.currentTimeMillis());

    /**
     * Formulas whose cache key contains any of these names are evaluated on every call, because
     * their results change between calls.
     */
    public static final String[] NOT_CACHED_FUNCTIONS = {"FULLTIME", "NOW", "RAND", "IS_ONLINE","GUID","RANDOM"};

    static {
        decimalFormat.setGroupingUsed(false);
        numberFieldValueFormat.setParseBigDecimal(true);
        numberFieldValueFormat.setGroupingUsed(false);
        numberFieldValueFormat.setMaximumFractionDigits(6);
        numberFieldValueFormat.setMinimumFractionDigits(0);
    }

    /**
     * Returns the result as a string, or null when any step throws; the exception is logged and
     * not rethrown.
     */
    public static String executeExpression(String formula, DataType dataType) {
        String result = null;
        try {
            // Tags are replaced before the cache lookup, so the key holds the substituted values
            // and changed user or device data yields a different key.
            formula = UserLoginInfo.replaceUserTags(formula, NorranexApplication.getInstance().getUserInfo(), true);
            formula = Utils.replaceDeviceTags(formula, true);
            formula = Utils.replaceSubscriptionTags(formula, true);
            formula = Utils.replaceUnfinishedSubmissions(formula, true);


            // Types without a case here, such as TEXT, leave the formula unwrapped; a NUMBER
            // formula "1+2" becomes "IN_TEXT(1+2)".
            switch (dataType) {
                case NUMBER:
                case CURRENCY:
                    formula = "IN_TEXT(" + formula + ")";
                    break;
                case DATE:
                    formula = "GET_DATE(" + formula + ")";
                    break;
                case TIME:
                    formula = "GET_TIME(" + formula + ")";
                    break;
                case DATETIME:
                    formula = "DATE_OPERATION(" + formula + ")";
                    break;
                case FULL_TIME:
                    formula = "FULL_TIME_OPERATION(" + formula + ")";
                    break;
                case BOOLEAN:
                    formula = "BOOLEAN_OPERATION(" + formula + ")";
                    break;
            }

            // The type name is appended to the already wrapped formula, so the same text evaluated
            // for two types is cached separately.
            String cacheString = formula + dataType.name();
            boolean isCacheAllowed = isCacheAllowed(cacheString);
            if (isCacheAllowed && cache.containsKey(cacheString)) {
                result = cache.get(cacheString);
            }
            // A cached null counts as a miss and is recomputed.
            if (result == null) {
                result = getExpressionResultString(formula);
                // Only freshly computed results are unescaped. Entries are stored after this step,
                // so a cache hit is not unescaped a second time.
                result = StringEscapeUtils.unescapeEcmaScript(result);
            } else {
                Timber.v("From cache: " + formula + " = " + result);
            }

            if (isCacheAllowed) {
                cache.put(cacheString, result);
            }
        } catch (Exception e) {
            Timber.e(" on executeExpression: " + formula + "   " + e.getClass().getSimpleName());
        }
        return result;
    }

    private static boolean isCacheAllowed(String cacheString) {
        return ((cache != null) && (!hasNotCachedFunctions(cacheString)));
    }

    private static boolean hasNotCachedFunctions(String formula) {
        for (String function : NOT_CACHED_FUNCTIONS) {
            if (formula.contains(function)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static String getExpressionResultString(String formula) throws IOException {
        // Parses with the faster SLL prediction first, and repeats with full LL only after a
        // RecognitionException. No parse tree is built, so the value comes from the formula rule's
        // result attribute.
        StringReader sr = new StringReader(formula);

        ANTLRInputStream in = new ANTLRInputStream(sr);
        FormulaLexer lexer = new FormulaLexer(in);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FormulaParser parser = new FormulaParser(tokens);
        parser.setBuildParseTree(false);
        parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        FormulaParser.FormulaContext ctx;
        try {
            ctx = parser.formula();
        } catch (RecognitionException ex) {
            // Fall back to full LL prediction when the faster SLL mode fails
            tokens.reset();
            // Both resets are needed so the second attempt starts again from the first token and
            // does not resume after tokens already consumed.
            parser.reset();
            parser.getInterpreter().setPredictionMode(PredictionMode.LL);
            ctx = parser.formula();
        }
        return ctx.result;
    }

    /**
     * Each argument is a "lat,long" pair, optionally wrapped in double quotes. A part that does
     * not parse becomes null and makes doubleValue throw NullPointerException. A pair without a
     * comma throws ArrayIndexOutOfBoundsException.
     */
    public static Double getDistance(String first, String second) {
        String firstStr = trimString(first);
        String secondStr = trimString(second);
        String[] firstPairStr = firstStr.split(",");
        String[] secondPairStr = secondStr.split(",");
        BigDecimal lat1 = stringToDecimal(firstPairStr[0]);
        BigDecimal long1 = stringToDecimal(firstPairStr[1]);
        BigDecimal lat2 = stringToDecimal(secondPairStr[0]);
        BigDecimal long2 = stringToDecimal(secondPairStr[1]);
        return getDistance(lat1.doubleValue(), long1.doubleValue(), lat2.doubleValue(), long2.doubleValue());
    }

    /**
     * Removes one pair of enclosing double quotes, so "\"abc\"" becomes "abc". A lone quote
     * character stays as it is because of the length check.
     */
    public static String trimString(String s) {
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static Double getDistance(double lat1, double long1, double lat2, double long2) {
        // Longitude is passed first to match the parameter order of distanceInSettingsUnit.
        return distanceInSettingsUnit(long1, lat1, long2, lat2);
    }

    /**
     * Returns null for null, empty or non-numeric text instead of throwing. Quotes are stripped
     * before whitespace is trimmed, so "\" 1.5 \"" gives 1.5.
     */
    public static BigDecimal stringToDecimal(String text) {
        try {
            text = trimString(text);
            if (StringUtils.isEmpty(text)) {
                return null;
            }
            return new BigDecimal(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public static String decimalToString(BigDecimal val) {
        // 1.500 becomes "1.5" and 1E+3 becomes "1000", since toPlainString never writes an
        // exponent.
        return val.stripTrailingZeros().toPlainString();
    }

    public static String decimalToString(BigDecimal val, String decimalPoints) {
        // decimalPoints sets both the minimum and maximum fraction digits: 3.14159 with "2" gives
        // "3.14" and 3 gives "3.00". The digits are set on the shared decimalFormat and remain for
        // its later uses. Non-numeric decimalPoints throws NumberFormatException.
        int formatNumber = Integer.parseInt(decimalPoints);
        DecimalFormat formater = decimalFormat;
        formater.setMaximumFractionDigits(formatNumber);
        formater.setMinimumFractionDigits(formatNumber);
        return formater.format(val);
    }

    private static Double distanceInSettingsUnit(Double lon1, Double lat1, Double lon2, Double lat2) {
        // A point at exactly 0,0 is treated as unset and gives null. Otherwise the kilometre
        // distance is converted to miles unless the distance-units setting is "Kilometers".
        if (!(lat1 == 0 && lon1 == 0) && !(lat2 == 0 && lon2 == 0)) {
            double result = DistanceUtils.calcDistance(lat1, lon1, lat2, lon2);
            if ("Kilometers".equals(NorranexApplication.getInstance().getDistanceUnits())) {
                return result;
            } else {
                return DistanceUtils.km2mi(result);
            }
        }
        return null;
    }

    public static Double getDistance(String lat1, String lon1, String lat2, String lon2) {
        try {
            // A null from stringToDecimal makes doubleValue throw, and the catch turns that into a
            // null distance.
            Number firstLon = stringToDecimal(lon1);
            Number firstLat = stringToDecimal(lat1);

            Number secondLon = stringToDecimal(lon2);
            Number secondLat = stringToDecimal(lat2);
            return distanceInSettingsUnit(firstLon.doubleValue(), firstLat.doubleValue(), secondLon.doubleValue(), secondLat.doubleValue());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null date gives an empty string rather than null, as in the other formatting methods
     * below.
     */
    public static String formatToDate(Date date) {
        if (date != null) {
            return DateTimeUtils.convertDateToLocalString(date, "date");
        }
        return "";
    }

    public static String formatDate(Date date, String format) {
        if (date != null) {
            // A new SimpleDateFormat is built on each call from the caller's pattern, using the
            // default locale and time zone.
            return new SimpleDateFormat(format).format(date);
        }
        return "";
    }

    public static String formatToTime(Date time) {
        if (time != null) {
            return DateTimeUtils.convertDateToLocalString(time, "time");
        }
        return "";
    }

    public static String dateToString(Date date) {
        if (date == null) return "";
        return DateTimeUtils.convertDateToLocalString(date, "datetime");
    }

    public static String fullDateTimeToString(Date date) {
        if (date == null) return "";
        return DateTimeUtils.convertDateToLocalString(date, "fulltime");
    }

    public static String formatToCurrency(BigDecimal value) {
        return Utils.getCurrencyFromBigDecimal(value);
    }

    public static String formatToCurrency(String value) {
        // Throws NumberFormatException when value is not a plain decimal string.
        return formatToCurrency(new BigDecimal(value));
    }

    public static String formatToLocation(String from) {
        return LocationUtils.getLocationStringByAddress(from);
    }

    public static String formatToAddress(String from) {
        // Expects "latitude,longitude". An unparsable part gives an empty string, but text without
        // a comma throws ArrayIndexOutOfBoundsException.
        String[] arr = from.split(",");
        BigDecimal latitude = stringToDecimal(arr[0]);
        BigDecimal longitude = stringToDecimal(arr[1]);
        if (latitude != null && longitude != null) {
            return LocationUtils.getAddressStringByLocation(latitude.doubleValue(), longitude.doubleValue());
        } else {
            return "";
        }
    }

    public static Date stringToDateWithDefaultFormat(String value) {
        return DateTimeUtils.localStringToDateWithFormat(value, "M/d/yyyy", "date");
    }

    public static Date stringToDateTimeWithDefaultFormat(String value) {
        return DateTimeUtils.localStringToDateWithFormat(value, "M/d/yyyy h:m a", "datetime");
    }

    public static Date stringToTimeWithDefaultFormat(String value) {
        return DateTimeUtils.localStringToDateWithFormat(value, "h:m a", "time");
    }

    public static BigDecimal mod(BigDecimal from, BigDecimal on) {
        // The remainder takes the sign of from and is then floored: 7.5 mod 2 is 1.5, giving 1,
        // and -7.5 mod 2 is -1.5, giving -2.
        return from.remainder(on).setScale(0, RoundingMode.FLOOR);
    }

    public static BigDecimal divide(BigDecimal from, BigDecimal on) {
        // An exact zero divisor throws before any division is tried.
        if (on.equals(BigDecimal.ZERO)) throw new ArithmeticException();
        try {
            // Rounding mode 7 is BigDecimal.ROUND_UNNECESSARY. The quotient keeps the dividend's
            // scale, and the call throws when that scale cannot hold the exact result. For
            // example, 10 / 2 gives 5, while 10 / 4 throws and falls back to 2.500000, and 1 / 3
            // gives 0.333333.
            return from.divide(on, 7);
        } catch (ArithmeticException e) {
            return from.divide(on, 6, RoundingMode.HALF_UP);
        }
    }

    /**
     * Returns null, after logging, when the text cannot be parsed.
     */
    public static Date stringToDate(String date) {
        Date result = null;
        try {
            result = DateTimeUtils.parseUTCStringDateForFormulas(date);
        } catch (ParseException e) {
            Timber.e(e.toString());
        }
        if (result == null) {
            Timber.v("Error parsing for date: " + date);
        }
        return result;
    }

    public static Double inDays(Date date1, Date date2) {
        if (date1 != null && date2 != null) {
            // Both dates are moved to midnight in the default time zone, so only calendar days
            // count. date1 two days after date2 gives 2.0 whatever the times of day, and an
            // earlier date1 gives a negative value.
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            cal2.set(Calendar.HOUR_OF_DAY, 0);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);
            double diff = (cal1.getTimeInMillis() - cal2.getTimeInMillis()) / (1000 * 60 * 60 * 24d);
            // Rounding absorbs a 23- or 25-hour day across a daylight-saving change, as well as
            // the milliseconds that are not cleared.
            return (double)Math.round(diff);
        }

        return null;
    }

    public static BigDecimal dateDiff(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return null;
        }
        // Whole seconds from date2 to date1, truncated toward zero: a 1500 ms difference gives 1
        // and -1500 ms gives -1.
        return BigDecimal.valueOf((date1.getTime() - date2.getTime()) / 1000);
    }

    public static String substring(String string, int from, int to) {
        // Avoids StringIndexOutOfBoundsException
        int length = string.length();
        // An end past the length is clamped, so ("abc", 1, 10) gives "bc"; a start at or past the
        // end gives "".
        if (from >= length) {
            return "";
        } else if (to > length) {
            return string.substring(from, length);
        } else {
            return string.substring(from, to);
        }
    }

    public static String substring(String string, int from) {
        // Avoids StringIndexOutOfBoundsException
        int length = string.length();
        if (from >= length) {
            return "";
        } else {
            return string.substring(from);
        }
    }

    public static boolean stringEqualsIgnoreCase(String first, String second) {
        return StringUtils.equalsIgnoreCase(first, second);
    }

    /**
     * Controls other than the four checked types are formatted as TEXT.
     */
    public static String valueToString(Control control, SValue value) {
        DataType resultType = DataType.TEXT;

        /*
        works because there is no control that has more than one resultType;
        if there would be we might need to add separate methods for resultType
         */
        if (control instanceof TextInput)
            resultType = ((TextInput) control).getDataType();
        else if (control instanceof RadioGroup)
            resultType = ((RadioGroup) control).getDataType();
        else if (control instanceof CalculatedField)
            resultType = ((CalculatedField) control).getFieldType();
        else if (control instanceof DatetimeInput)
            resultType = ((DatetimeInput) control).getFormat();

        return valueToString(resultType, value);
    }

    /**
     * Builds a quoted, escaped literal wrapped by type. The number 5 gives NUMBER{"5"}, a date
     * gives DATE{...} formatted in UTC, and the text He said "hi" gives STRING{"He said \"hi\""}.
     * An empty value still yields an empty quoted literal, e.g. STRING{""}.
     */
    public static String valueToString(DataType resultType, SValue value) {
        String stringFormat = getStringFormatForType(resultType);
        String resultString = "";


        if (!value.isEmpty()) {
            if (value instanceof SCalendarValue) {
                SCalendarValue svalue = (SCalendarValue) value;
                if (svalue.getCalendar() != null) {
                    // A calendar value without a Calendar leaves the text empty.
                    resultString = DateTimeUtils.formatLocalDateTimeToUTC(resultType, svalue.getCalendar().getTime());
                }

            } else if (value instanceof SNumericValue) {
                resultString = value.toString();
            } else if (value instanceof SCodeValue) {
                resultString = value.getTextValue();
            } else {
                resultString = value.toString();
            }
        }

        return String.format(stringFormat, "\"" + escapeString(resultString) + "\"");
    }

    private static String prepareNumberToEvaluate(String field) {
        String result = "";
        try {
            // Passes the text through the US-locale BigDecimal parser, so the number comes out in
            // plain notation with a dot. Parsing stops at the first character that cannot belong
            // to a number. Text that does not start with a number gives an empty, unquoted string.
            result = prepareStringToEvaluate(((BigDecimal) numberFieldValueFormat.parse(field)).toPlainString());
        } catch (ParseException e) {
        }
        return result;
    }

    private static String prepareStringToEvaluate(String field) {
        // Empty input becomes two double quotes, the empty string literal.
        String result = "\"\"";
        if (StringUtils.isNotEmpty(field)) {
            field = "\"" + field + "\"";
            result = field;
        }
        return result;
    }

    /**
     * Wraps each value's literal in IN_TEXT(...) and joins the pieces with + ", " +; numeric
     * values 1 and 2 give IN_TEXT(NUMBER{"1"})+ ", " + IN_TEXT(NUMBER{"2"}). Several values can
     * only be combined into TEXT, and a single value only into TEXT or the field's own type. Any
     * other case returns an empty string.
     */
    public static String valuesArrayToString(final DataField field, Iterable<? extends SValue> values, DataType resultType) {
        DataType dataType = getDataTypeFromField(field);
        FluentIterable<String> array = FluentIterable.from(values).transform(new Function<SValue, String>() {
            @Override
            public String apply(SValue value) {
                return "IN_TEXT"+"("+valueToString(field, value, true)+")";
            }
        });
        String resultString = "";
        if (array.size() > 1 && resultType != DataType.TEXT
                || (resultType != dataType && resultType != DataType.TEXT)) {
            return resultString;
        }
        resultString = StringUtils.join(array, "+ \", \" + ");
        return resultString;
    }


    public static synchronized String valueToString(DataField field, SValue value) {
        return valueToString(field, value, true);
    }

    /**
     * @noinspection ChainOfInstanceofChecks
     */
    public static String valueToString(DataField field, SValue value, boolean includeWrapper) {
        // Null or empty numeric values become the literal "null" with its quotes, not an empty
        // literal. Numeric values are quoted even without the wrapper, while other kinds are
        // quoted only when includeWrapper is true. Location text is used without quote escaping,
        // and field types outside the checked groups give empty text.
        String fieldType = field.getFieldType();
        String resultString = "";
        boolean isNumericField;

        // The assignment keeps the numeric flag so the wrapper step below can skip quoting a
        // second time.
        if (isNumericField = "numeric".equals(fieldType)) {
            resultString = value != null && !value.isEmpty() ? value.toString() : "";
            if (StringUtils.isNotBlank(resultString)) {
                resultString = prepareNumberToEvaluate(resultString);
            } else {
                resultString = "\"null\"";
            }

        } else if (isDateTimeField(field)) {
            if (value instanceof SCalendarValue) {
                SCalendarValue cvalue = (SCalendarValue) value;
                if (cvalue.getCalendar() != null)
                    resultString = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, cvalue.getCalendar().getTime());

            } else if (value != null) {
                resultString = value.toString();
            }
            resultString = escapeString(resultString);

        } else if ("location".equals(fieldType)) {
            if (value != null) {
                resultString = value.toString();
            }

        } else if (isStringField(field)) {
            if (value != null) {
                resultString = value.toString();
            }
            resultString = escapeString(resultString);

        }

        if (includeWrapper) {
            if (!isNumericField) {
                resultString = prepareStringToEvaluate(resultString);
            }
            // A text field holding abc gives STRING{"abc"}, and a numeric field holding 5 gives
            // NUMBER{"5"}.
            resultString = String.format(getStringFormatForType(field), resultString);
        }

        return resultString;
    }

    private static String getStringFormatForType(DataType dataType) {
        String stringFormat;
        // All date and time types share DATE{}, and every type without a case falls back to
        // STRING{}.
        switch (dataType) {
            case NUMBER:
            case CURRENCY:
                stringFormat = "NUMBER{%s}";
                break;
            case DATE:
            case TIME:
            case DATETIME:
            case FULL_TIME:
                stringFormat = "DATE{%s}";
                break;
            default:
                stringFormat = "STRING{%s}";
                break;
        }

        return stringFormat;
    }

    public static String getStringFormatForType(DataField field) {
        return getStringFormatForType(getDataTypeFromField(field));
    }

    private static DataType getDataTypeFromField(DataField field) {
        // Date fields of any kind map to DATE. Location, the string kinds and any unrecognised
        // type all end as TEXT.
        String fieldType = field.getFieldType();
        DataType dataType = DataType.TEXT;
        if ("numeric".equals(fieldType)) {
            dataType = DataType.NUMBER;
        } else if (isDateTimeField(field)) {
            dataType = DataType.DATE;
        } else if ("location".equals(fieldType) || isStringField(field)) {
            dataType = DataType.TEXT;
        }
        return dataType;
    }

    private static boolean isStringField(DataField field) {
        String fieldType = field.getFieldType();
        return "image".equals(fieldType)
                || "boolean".equals(fieldType)
                || "text".equals(fieldType)
                || "address".equals(fieldType)
                || "audio".equals(fieldType)
                || "video".equals(fieldType);
    }

    private static boolean isDateTimeField(DataField field) {
        String fieldType = field.getFieldType();
        return DateTimeUtils.isDateDataField(fieldType);
    }

    public static BigDecimal round(BigDecimal value, String decimals) {
        // decimals is parsed as an int and throws NumberFormatException if it is not one.
        int decimalsNumber = Integer.parseInt(decimals);
        return round(value, decimalsNumber);
    }

    public static BigDecimal round(BigDecimal value, int decimals) {
        // HALF_UP rounds ties away from zero: 2.345 to 2 places gives 2.35, and -2.345 gives
        // -2.35.
        return value != null ? value.setScale(decimals, RoundingMode.HALF_UP) : null;
    }

    public static BigDecimal floor(BigDecimal value) {
        // FLOOR rounds toward negative infinity, so -1.5 gives -2 and 1.5 gives 1.
        return value != null ? value.setScale(0, RoundingMode.FLOOR) : null;
    }

    public static double rand(double param) {
        // Uniform in [0, param) from the shared time-seeded generator.
        return randomGenerator.nextDouble() * param;
    }


    public static void clearCache() {
        cache.clear();
    }

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean isEmpty(BigDecimal value) {
        // Numbers and dates count as empty only when null; strings also count as empty when their
        // length is zero.
        return value == null;
    }

    public static boolean isEmpty(Date value) {
        return value == null;
    }

    public static boolean isOnline() {
        return Utils.isConnected();
    }

    /**
     * Reads a Calendar field in the default time zone and shifts it so months run from 1 to 12 and
     * weekdays from Monday as 1 to Sunday as 7.
     */
    public static int extractDatePart(Date date, int datePart) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int result = c.get(datePart);
        //Calendar MONTH starts from 0
        if (datePart == Calendar.MONTH) {
            result += 1;
        }
        //Calendar DAY_OF_WEEK starts from Sunday
        if (datePart == Calendar.DAY_OF_WEEK) {
            // Sunday (1) becomes 7, and Monday (2) becomes 1.
            if (result == 1) {
                result = 7;
            } else {
                result -= 1;
            }

        }
        return result;
    }

    private static String escapeString(String value) {
        // Only double quotes are escaped, e.g. a"b becomes a\"b, so the value can sit inside the
        // quoted literals built above.
        return value.replace("\"", "\\\"");
    }

    public static void log(Object... args) {


    }

    public static BigDecimal random() {
        // A uniform integer from 0 up to Integer.MAX_VALUE - 1.
        return new BigDecimal(new Random().nextInt(Integer.MAX_VALUE));
    }

    public static BigDecimal random(int from, int to) {
        // Both bounds are inclusive: (1, 6) calls nextInt(6) for 0 to 5 and adds 1. When to is
        // less than from, the bound is not positive and nextInt throws IllegalArgumentException.
        return new BigDecimal(new Random().nextInt((to-from)+1) + from);
    }

    /**
     * A random UUID in its 36-character text form.
     */
    public static String guid() {
        return UUID.randomUUID().toString();
    }

}
