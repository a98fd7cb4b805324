/*
 * Converts between plain Java values and DynamoDB AttributeValue objects: strings become string
 * attributes, the boxed numeric types become number attributes holding their text, and reading
 * back yields the text either way.
 */
package com.solrafen.norranex.database;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

public class DynamoDbHelper {
    public static AttributeValue attributeFromObject(Object value) {
        AttributeValue attributeValue = new AttributeValue();
        if (value instanceof String) {
            return attributeValue.withS((String) value);
        } else if (value instanceof Long) {
            return attributeValue.withN(String.valueOf(value));
        } else if (value instanceof Integer) {
            return attributeValue.withN(String.valueOf(value));
        } else if (value instanceof Float) {
            return attributeValue.withN(String.valueOf(value));
        } else if (value instanceof Double) {
            return attributeValue.withN(String.valueOf(value));
        } else {
            // Any other type, null included, is rejected, since null fails every instanceof test.
            throw new IllegalArgumentException("Invalid type of argument");
        }
    }

    public static String stringFromAttribute(AttributeValue attribute) {
        // The number text wins over the string text; with neither set the result is null.
        String value = attribute.getN();
        if (value == null) {
            value = attribute.getS();
        }
        return value;
    }
}
