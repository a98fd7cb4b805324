/*
 * Writes a plain value as a single string, reshaped by the kind of control it belongs to on the
 * form. A currency TextInput passes the text through Utils.convertBigDecimalToCurrency. Controls
 * with a payment field mask card numbers and hide code and expiry values. Any other control, or no
 * control, leaves the text unchanged.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.HasPaymentField;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

public class SValueSerializer extends SValueSerializerBase<SValue> {

    public SValueSerializer(UniversalForm control) {
        super(control);
    }

    @Override
    protected void writeValue(JsonWriter out, SValue value) throws IOException {
        Control control = formControl.getControlByControlId(value.getControlId());
        String v = value.getTextValue();

        // A currency TextInput takes this first branch even if it also has a payment field.
        if (control instanceof TextInput && DataType.CURRENCY.equals(((TextInput) control).getDataType())) {
            v = Utils.convertBigDecimalToCurrency(v);
        } else if (control instanceof HasPaymentField) {
            HasPaymentField hasPaymentField = (HasPaymentField)control;
            final String paymentFieldType = hasPaymentField.getPaymentFieldType();
            v = getValueByPaymentFieldType(paymentFieldType, v);
        }
        out.value(v);
    }

    private String getValueByPaymentFieldType(String paymentFieldType, String v) {
        switch (paymentFieldType) {
            case "cardNumber":
                // Whitespace and hyphens are removed before masking, so "4111-1111 1111-1111"
                // becomes 16 digits and is masked to "**** **** **** 1111".
                v = v.trim().replaceAll("\\s+|-", "");
                v = maskNumber(v, "**** **** **** ####");
            break;
            case "code":
            case "expirationMonth":
            case "expirationYear":
                // (?s) lets the dot match line breaks too, so every character becomes '*'; for
                // example "123" becomes "***".
                v = v.replaceAll("(?s).", "*");
                break;
        }

        return v;
    }

    /**
     * Each '#' copies the next digit, each '*' hides one. Example: "4111111111111111" gives "****
     * **** **** 1111". Stops early when the number has fewer characters than the mask.
     */
    public static String maskNumber(String number, String mask){
        StringBuilder builder = new StringBuilder();
        // Literal mask characters such as spaces advance i but not j, so the number's characters
        // are consumed only by '*' and '#' slots.
        for (int i = 0, j = 0; i < mask.length() && j < number.length(); i++) {
            char c = mask.charAt(i);
            if (c == '#') {
                builder.append(number.charAt(j++));
            } else if (c == '*') {
                builder.append(c);
                j++;
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }
}
