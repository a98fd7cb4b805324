/*
 * Parses an aggregate text into a function type, an optional field and the trimmed text, and
 * writes it back in the NAME(field) form. getFieldType works out the result column's type from the
 * function or from the data source's field. equals and hashCode compare type, field and column
 * name, and equals also compares the text, but only for CUSTOM.
 */
package com.solrafen.norranex.utils;

import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.utils.DataSourceEnums.AggregateFunctionType;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * An aggregate over the rows of a data source, written in the config and sent to the server as
 * "NAME(fieldId)", for example "SUM(amount)", "COUNT()" or "FIRST". An empty text means no
 * aggregate; a text whose name is not a known function is a custom server formula and is sent as
 * written.
 */
public class AggregateFunction implements Serializable {

    private static final long serialVersionUID = -6094723381166920427L;

    /**
     * NONE until parsed, so an instance from none() or from blank text has no function.
     */
    private AggregateFunctionType functionType = AggregateFunctionType.NONE;
    /**
     * Field the function works on; empty for COUNT, or FIRST and LAST of whole rows.
     */
    private String affectedField;
    /**
     * Name of the result column when the function is one of several aggregates of a group-by.
     */
    private String fieldName;
    /**
     * The text as written, kept for CUSTOM functions.
     */
    private String expression;

    public static AggregateFunction none() {
        return new AggregateFunction();
    }

    public static AggregateFunction fromString(String value) {
        AggregateFunction function = new AggregateFunction();
        // Null, empty or whitespace-only text gives NONE with no field and no expression.
        if (StringUtils.isBlank(value)) {
            return function;
        }
        String text = value.trim();
        String name = text;
        String field = null;
        // Only the first '(' splits the name from the field, and only when the text ends with ')':
        // "SUM(amount)" gives SUM and amount, while "FIRST" or "SUM(amount" keep the whole text as
        // the name.
        int open = text.indexOf('(');
        if (open >= 0 && text.endsWith(")")) {
            name = text.substring(0, open).trim();
            field = text.substring(open + 1, text.length() - 1).trim();
        }
        try {
            // Locale.US keeps upper-casing independent of the device language, so "sum" matches
            // SUM everywhere.
            function.functionType = AggregateFunctionType.valueOf(name.toUpperCase(Locale.US));
            // "COUNT()" leaves an empty field, which is stored as null.
            function.affectedField = StringUtils.isEmpty(field) ? null : field;
        } catch (IllegalArgumentException e) {
            // A name that is not an enum constant, such as in "SUM(a)+1", makes the function
            // CUSTOM, and its field stays null.
            function.functionType = AggregateFunctionType.CUSTOM;
        }
        function.expression = text;
        return function;
    }

    /**
     * Same as fromString, with the result column named fieldName.
     */
    static AggregateFunction fromString(String fieldName, String value) {
        // Parses first and then names the column; fromString(value) on its own leaves fieldName
        // null.
        AggregateFunction function = fromString(value);
        function.fieldName = fieldName;
        return function;
    }

    public AggregateFunctionType getFunctionType() {
        return functionType;
    }

    public String getAffectedField() {
        return affectedField;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Type of the result column: numeric for COUNT, SUM and AVG, the affected field's type for the
     * others, null when there is no such field.
     */
    public String getFieldType(DataSource dataSource) {
        // COUNT, SUM and AVG give "numeric" whatever their field; for example FIRST(name) gives
        // the data source's type for the field name.
        switch (functionType) {
            case COUNT:
            case SUM:
            case AVG:
                return "numeric";
            default:
                // CUSTOM never has a field, so it returns null, as does a field id that the data
                // source does not know.
                if (StringUtils.isEmpty(affectedField) || dataSource == null) {
                    return null;
                }
                DataField field = dataSource.getFieldById(affectedField);
                return field != null ? field.getFieldType() : null;
        }
    }

    @Override
    public String toString() {
        if (functionType == AggregateFunctionType.CUSTOM) {
            return expression;
        }
        // Known types are rebuilt rather than echoed: "sum( amount )" becomes "SUM(amount)",
        // "FIRST" becomes "FIRST()", and blank text gives "NONE()".
        return functionType.name() + "(" + (affectedField != null ? affectedField : "") + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AggregateFunction)) return false;
        AggregateFunction that = (AggregateFunction) o;
        // The text counts only for CUSTOM, so "sum(a)" and "SUM(a)" are equal, while two CUSTOM
        // texts that differ only in inner spacing are not.
        return functionType == that.functionType
                && StringUtils.equals(affectedField, that.affectedField)
                && StringUtils.equals(fieldName, that.fieldName)
                && (functionType != AggregateFunctionType.CUSTOM || StringUtils.equals(expression, that.expression));
    }

    @Override
    public int hashCode() {
        // The expression is left out of the hash, so CUSTOM functions with different texts can
        // share a hash; equal objects still always get equal hashes.
        int result = functionType != null ? functionType.hashCode() : 0;
        result = 31 * result + (affectedField != null ? affectedField.hashCode() : 0);
        result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
        return result;
    }
}
