/*
 * The formula language evaluated by FormulasEngine.getExpressionResultString. Values are computed
 * while parsing (no parse tree is built): numbers are BigDecimal (null when empty), dates are Date,
 * text is String (escapes kept; the engine unescapes the final result), booleans are Boolean.
 *
 * Field values arrive as typed literals: NUMBER{"12.5"}, DATE{"<UTC text>"}, STRING{"text"}.
 * SUM(<table.field>), TOTAL, PRIMARYKEY and <tags> are replaced before parsing. A syntax error
 * throws a RecognitionException out of formula(), so the formula gives no value.
 */
grammar Formula;

// The package, com.solrafen.norranex.formulas.parser, comes from this file's folder (the ANTLR
// Maven plugin passes it as -package).
@parser::header {
import com.solrafen.norranex.formulas.FormulasEngine;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
}

@parser::members {
    // Syntax errors are not recovered from: they are thrown to the caller, which retries with LL
    // prediction and then gives up.
    {
        _errHandler = new DefaultErrorStrategy() {
            @Override
            public void reportError(Parser recognizer, RecognitionException e) {
            }

            @Override
            public void recover(Parser recognizer, RecognitionException e) {
                throw e;
            }

            @Override
            public Token recoverInline(Parser recognizer) throws RecognitionException {
                throw new InputMismatchException(recognizer);
            }

            @Override
            public void sync(Parser recognizer) {
            }
        };
    }

    // Above zero while parsing the branch of IF that is not taken: operations that throw on bad
    // input (division and modulo by zero) give null there instead.
    private int dead;

    @Override
    public void reset() {
        super.reset();
        dead = 0;
    }

    private static String unquote(String literal) {
        return literal.substring(1, literal.length() - 1);
    }

    private static String text(Object value) {
        if (value == null) return "";
        if (value instanceof BigDecimal) return FormulasEngine.decimalToString((BigDecimal) value);
        if (value instanceof Date) return FormulasEngine.dateToString((Date) value);
        return value.toString();
    }

    private static BigDecimal dec(Object value) {
        if (value == null || value instanceof BigDecimal) return (BigDecimal) value;
        return FormulasEngine.stringToDecimal(text(value));
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.parseBoolean(text(value));
    }

    // Text is read in the app's default format for the kind of date asked for.
    private static Date date(Object value, String type) {
        if (!(value instanceof String)) return (Date) value;
        String s = (String) value;
        if (s.isEmpty()) return null;
        switch (type) {
            case "date":
                return FormulasEngine.stringToDateWithDefaultFormat(s);
            case "time":
                return FormulasEngine.stringToTimeWithDefaultFormat(s);
            default:
                return FormulasEngine.stringToDateTimeWithDefaultFormat(s);
        }
    }

    private static BigDecimal number(Number value) {
        return value == null ? null : new BigDecimal(value.toString());
    }

    private static Date plusSeconds(Date date, BigDecimal seconds) {
        if (date == null || seconds == null) return null;
        return new Date(date.getTime() + seconds.movePointRight(3).longValue());
    }

    private static Date now(boolean full) {
        Calendar c = Calendar.getInstance();
        if (!full) {
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return c.getTime();
    }

    private static BigDecimal datePart(Object value, int part) {
        Date date = date(value, "datetime");
        return date == null ? null : new BigDecimal(FormulasEngine.extractDatePart(date, part));
    }

    // Text on either side joins as text; a date plus a number of seconds is a date.
    private static Object add(Object a, Object b) {
        if (a instanceof String || b instanceof String) return text(a) + text(b);
        if (a instanceof Date) return plusSeconds((Date) a, dec(b));
        if (b instanceof Date) return plusSeconds((Date) b, dec(a));
        BigDecimal x = dec(a), y = dec(b);
        return x == null || y == null ? null : x.add(y);
    }

    // A date minus a date is the difference in seconds.
    private static Object subtract(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) return FormulasEngine.dateDiff((Date) a, (Date) b);
        if (a instanceof Date) {
            BigDecimal y = dec(b);
            return plusSeconds((Date) a, y == null ? null : y.negate());
        }
        BigDecimal x = dec(a), y = dec(b);
        return x == null || y == null ? null : x.subtract(y);
    }

    private Object multiply(int op, Object a, Object b) {
        BigDecimal x = dec(a), y = dec(b);
        if (x == null || y == null) return null;
        switch (op) {
            case MUL:
                return x.multiply(y);
            case DIV:
                return dead > 0 && y.signum() == 0 ? null : FormulasEngine.divide(x, y);
            default:
                return dead > 0 && y.signum() == 0 ? null : FormulasEngine.mod(x, y);
        }
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = dec(a), y = dec(b);
            return x == null ? y == null : y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) return bool(a) == bool(b);
        if (a instanceof Date && b instanceof Date) return a.equals(b);
        return text(a).equals(text(b));
    }

    // Dates with dates and text with text; anything else as numbers. An empty side compares false.
    private static boolean compare(int op, Object a, Object b) {
        int c;
        if (a instanceof Date && b instanceof Date) {
            c = ((Date) a).compareTo((Date) b);
        } else if (a instanceof String && b instanceof String) {
            c = ((String) a).compareTo((String) b);
        } else {
            BigDecimal x = dec(a), y = dec(b);
            if (x == null || y == null) return false;
            c = x.compareTo(y);
        }
        switch (op) {
            case LT:
                return c < 0;
            case LE:
                return c <= 0;
            case GT:
                return c > 0;
            default:
                return c >= 0;
        }
    }
}

formula returns [String result]
    : e=expr EOF { $result = text($e.value); }
    ;

// Alternatives from the tightest binding to the loosest.
expr returns [Object value]
    : a=expr '.' 'indexOf' '(' s=expr (',' n=INT)? ')'
        { $value = new BigDecimal($n == null ? text($a.value).indexOf(text($s.value))
                : text($a.value).indexOf(text($s.value), Integer.parseInt($n.text))); }
    | a=expr '.' 'substring' '(' f=expr (',' t=expr)? ')'
        { $value = $t.ctx == null ? FormulasEngine.substring(text($a.value), dec($f.value).intValue())
                : FormulasEngine.substring(text($a.value), dec($f.value).intValue(), dec($t.value).intValue()); }
    | a=expr '.' 'equalsIgnoreCase' '(' s=expr ')'
        { $value = FormulasEngine.stringEqualsIgnoreCase(text($a.value), text($s.value)); }
    | MINUS a=expr
        { $value = dec($a.value) == null ? null : dec($a.value).negate(); }
    | NOT a=expr
        { $value = !bool($a.value); }
    | a=expr op=(MUL | DIV | MOD) b=expr
        { $value = multiply($op.type, $a.value, $b.value); }
    | a=expr op=(PLUS | MINUS) b=expr
        { $value = $op.type == PLUS ? add($a.value, $b.value) : subtract($a.value, $b.value); }
    | a=expr op=(LT | LE | GT | GE) b=expr
        { $value = compare($op.type, $a.value, $b.value); }
    | a=expr op=(EQ | NE) b=expr
        { $value = equal($a.value, $b.value) == ($op.type == EQ); }
    | a=expr AND b=expr
        { $value = bool($a.value) && bool($b.value); }
    | a=expr OR b=expr
        { $value = bool($a.value) || bool($b.value); }
    | p=primary
        { $value = $p.value; }
    ;

primary returns [Object value] locals [boolean taken]
    : n=(INT | DECIMAL)
        { $value = new BigDecimal($n.text); }
    | s=STRING
        { $value = unquote($s.text); }
    | ('true' | 'TRUE')
        { $value = Boolean.TRUE; }
    | ('false' | 'FALSE')
        { $value = Boolean.FALSE; }
    | 'NUMBER' '{' s=STRING? '}'
        { $value = $s == null ? null : FormulasEngine.stringToDecimal($s.text); }
    | 'DATE' '{' s=STRING? '}'
        { $value = $s == null || $s.text.length() == 2 ? null : FormulasEngine.stringToDate(unquote($s.text)); }
    | 'STRING' '{' s=STRING? '}'
        { $value = $s == null ? "" : unquote($s.text); }
    | '(' e=expr ')'
        { $value = $e.value; }
    | 'IF' '(' c=expr ','
        { $taken = bool($c.value); if (!$taken) dead++; }
      a=expr ','
        { if ($taken) dead++; else dead--; }
      b=expr ')'
        { if ($taken) dead--; $value = $taken ? $a.value : $b.value; }
    // The wrappers FormulasEngine.executeExpression puts around a formula for its result type
    | 'IN_TEXT' '(' e=expr (',' n=INT)? ')'
        { $value = $n == null ? text($e.value)
                : dec($e.value) == null ? "" : FormulasEngine.decimalToString(dec($e.value), $n.text); }
    | 'GET_DATE' '(' e=expr ')'
        { $value = FormulasEngine.formatToDate(date($e.value, "date")); }
    | 'GET_TIME' '(' e=expr ')'
        { $value = FormulasEngine.formatToTime(date($e.value, "time")); }
    | 'DATE_OPERATION' '(' e=expr ')'
        { $value = FormulasEngine.dateToString(date($e.value, "datetime")); }
    | 'FULL_TIME_OPERATION' '(' e=expr ')'
        { $value = FormulasEngine.fullDateTimeToString(date($e.value, "datetime")); }
    | 'BOOLEAN_OPERATION' '(' e=expr ')'
        { $value = String.valueOf(bool($e.value)); }
    // Dates and times
    | 'NOW' '(' ')'
        { $value = now(false); }
    | 'FULLTIME' '(' ')'
        { $value = now(true); }
    | 'IN_DAYS' '(' a=expr ',' b=expr ')'
        { $value = number(FormulasEngine.inDays(date($a.value, "datetime"), date($b.value, "datetime"))); }
    | 'FORMAT_DATE' '(' e=expr ',' f=expr ')'
        { $value = FormulasEngine.formatDate(date($e.value, "datetime"), text($f.value)); }
    | 'YEAR' '(' e=expr ')'
        { $value = datePart($e.value, Calendar.YEAR); }
    | 'MONTH' '(' e=expr ')'
        { $value = datePart($e.value, Calendar.MONTH); }
    | 'DAY' '(' e=expr ')'
        { $value = datePart($e.value, Calendar.DAY_OF_MONTH); }
    | 'WEEKDAY' '(' e=expr ')'
        { $value = datePart($e.value, Calendar.DAY_OF_WEEK); }
    | 'HOUR' '(' e=expr ')'
        { $value = datePart($e.value, Calendar.HOUR_OF_DAY); }
    | 'MINUTE' '(' e=expr ')'
        { $value = datePart($e.value, Calendar.MINUTE); }
    | 'SECOND' '(' e=expr ')'
        { $value = datePart($e.value, Calendar.SECOND); }
    // Numbers
    | 'ROUND' '(' e=expr (',' n=INT)? ')'
        { $value = $n == null ? FormulasEngine.round(dec($e.value), 0) : FormulasEngine.round(dec($e.value), $n.text); }
    | 'FLOOR' '(' e=expr ')'
        { $value = FormulasEngine.floor(dec($e.value)); }
    | 'RAND' '(' e=expr? ')'
        { $value = number(FormulasEngine.rand($e.ctx == null ? 1 : dec($e.value).doubleValue())); }
    | 'RANDOM' '(' (a=expr ',' b=expr)? ')'
        { $value = $a.ctx == null ? FormulasEngine.random()
                : FormulasEngine.random(dec($a.value).intValue(), dec($b.value).intValue()); }
    | 'IN_CURRENCY' '(' e=expr ')'
        { $value = dec($e.value) == null ? "" : FormulasEngine.formatToCurrency(dec($e.value)); }
    // Places: a location is "latitude,longitude" text
    | 'DISTANCE' '(' a=expr ',' b=expr (',' c=expr ',' d=expr)? ')'
        { $value = number($c.ctx == null ? FormulasEngine.getDistance(text($a.value), text($b.value))
                : FormulasEngine.getDistance(text($a.value), text($b.value), text($c.value), text($d.value))); }
    | 'IN_LOCATION' '(' e=expr ')'
        { $value = FormulasEngine.formatToLocation(text($e.value)); }
    | 'IN_ADDRESS' '(' e=expr ')'
        { $value = FormulasEngine.formatToAddress(text($e.value)); }
    // Other
    | 'IS_EMPTY' '(' e=expr ')'
        { $value = $e.value == null || $e.value instanceof String && FormulasEngine.isEmpty((String) $e.value); }
    | 'IS_ONLINE' '(' ')'
        { $value = FormulasEngine.isOnline(); }
    | 'GUID' '(' ')'
        { $value = FormulasEngine.guid(); }
    ;

MUL : '*' ;
DIV : '/' ;
MOD : '%' ;
PLUS : '+' ;
MINUS : '-' ;
LT : '<' ;
LE : '<=' ;
GT : '>' ;
GE : '>=' ;
EQ : '==' ;
NE : '!=' ;
AND : '&&' ;
OR : '||' ;
NOT : '!' ;

INT : [0-9]+ ;
DECIMAL : [0-9]* '.' [0-9]+ ;
STRING : '"' ( '\\' . | ~["\\] )* '"' ;

WS : [ \t\r\n]+ -> skip ;

// Any other character is a token no rule takes, so it ends in a syntax error.
ERROR : . ;
