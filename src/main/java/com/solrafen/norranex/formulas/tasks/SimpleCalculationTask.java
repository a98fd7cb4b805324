/*
 * Computes a value locally from the formula. It first derives a data type from the control, then
 * produces text in one of three ways: payment amounts for numeric calculated fields whose formula
 * is one of four payment functions, the stored value when a parent-field formula must not be
 * recalculated, or the general recalculate with that type. The text is wrapped in an SValue for
 * the control, and calculated fields get further handling by their field type.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.sources.PaymentSourceFactory;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class SimpleCalculationTask extends ValueCalculationTask {
    SimpleCalculationTask(Calculation calculation, Map<String, String> controlNames,
                          SFormValue formValue, boolean notRecalculateParent, Integer vertexIndex) {
        super(calculation, controlNames, formValue, notRecalculateParent, vertexIndex);
    }

    @Override
    SValue calculateFormula(String formula, Control currentControl, String finalControlId) {
        // For a CalculatedField this is its field type; other controls map through
        // getCalculatedFieldType.
        DataType dataType = getCalculatedFieldType(currentControl, formula);
        String result = calculationProcessing(currentControl, formula, dataType);
        SValue res = new SValue(currentControl.getControlId());
        res.setTextValue(result);
        // Only calculated fields are post-processed; every other control returns a plain SValue
        // holding the text.
        if (currentControl instanceof CalculatedField) {
            dataType = ((CalculatedField) currentControl).getFieldType();
            switch (dataType) {
                case NUMBER:
                    // StringUtils.isEmpty is true for both null and "", so such a numeric field is
                    // flagged empty rather than holding blank text.
                    if (StringUtils.isEmpty(result)) {
                        res.setEmpty(true);
                    }
                    break;
                case DATE:
                case DATETIME:
                case TIME:
                    // Date and time types replace the result with an SCalendarValue carrying the
                    // same text and using the field type as its format.
                    SCalendarValue calendarValue = new SCalendarValue(currentControl.getControlId());
                    calendarValue.setFormat(dataType);
                    calendarValue.setTextValue(result);
                    res = calendarValue;
                    break;
            }
        }
        return res;
    }

    /**
     * Maps controls to types: a calculated field uses its own field type, and a text input gives
     * NUMBER, CURRENCY or TEXT for any other input type. A date-time input uses its format, and a
     * file upload is asked per formula. Multiple choice lists and location inputs give TEXT, and
     * any other control gives null.
     */
    private DataType getCalculatedFieldType(Control currentControl, String formula) {
        DataType dataType = null;
        if (currentControl instanceof CalculatedField) {
            CalculatedField calculatedField = (CalculatedField) currentControl;
            dataType = calculatedField.getFieldType();
        } else if (currentControl instanceof TextInput) {
            TextInput textField = (TextInput) currentControl;
            DataType inputDataType = textField.getDataType();
            switch (inputDataType) {
                case NUMBER:
                    dataType = DataType.NUMBER;
                    break;
                case CURRENCY:
                    dataType = DataType.CURRENCY;
                    break;
                default:
                    dataType = DataType.TEXT;
            }
        } else if (currentControl instanceof DatetimeInput) {
            DatetimeInput datetimeInput = (DatetimeInput) currentControl;
            dataType = datetimeInput.getFormat();
        } else if (currentControl instanceof FileUploadInput) {
            FileUploadInput fileUploadInput = (FileUploadInput) currentControl;
            dataType = fileUploadInput.getFieldDataType(formula);
        } else if (currentControl instanceof MultipleChoiceList) {
            dataType = DataType.TEXT;
        } else if (currentControl instanceof LocationInput) {
            dataType = DataType.TEXT;
        }
        return dataType;
    }

    private String calculationProcessing(Control currentControl, String formula, DataType dataType) {
        // A control with no mapped type always yields an empty result.
        if (dataType == null) {
            return "";
        }
        String result;
        // The payment path needs a calculated field with NUMBER type and an exact formula string,
        // so "TOTAL( )" with a space is not matched.
        if (currentControl instanceof CalculatedField && dataType.equals(DataType.NUMBER) && isPaymentAmountFormula(formula)) {
            result = recalculatePaymentAmount(formula);
        } else {
            result = processCustomCalculations(formula, currentControl);
            // Null means no override applies, so the formula is evaluated normally.
            if (result == null) {
                result = recalculate(formula, dataType);
            }
        }
        return result;
    }

    private boolean isPaymentAmountFormula(String formula) {
        return ("SHIPPING_AMOUNT()".equals(formula)
                || "TAX_AMOUNT()".equals(formula)
                || "SUBTOTAL()".equals(formula)
                || "TOTAL()".equals(formula));
    }


    private String processCustomCalculations(String formula, Control currentControl) {
        String result = null;
        // When the formula refers to "<parentfield." and the parent must not be recalculated, the
        // stored text is reused; with nothing stored the method returns null and the formula is
        // recalculated.
        if (formula.contains("<parentfield.") && isNotRecalculateParent()) {
            SValue sValue = getFormValue().getValueByControlId(currentControl.getControlId());
            if (sValue != null) {
                result = sValue.getTextValue();
            }
        }
        return result;
    }

    private String recalculatePaymentAmount(String formula) {
        // BigDecimal.ZERO.toString() is "0", so a failed payment lookup is logged and shows as 0.
        String res = BigDecimal.ZERO.toString();
        try {
            PaymentDetails paymentDetails = getPaymentDetails();
            switch (formula) {
                case "SHIPPING_AMOUNT()":
                    res = paymentDetails.getShippingAmount().toString();
                    break;
                case "TAX_AMOUNT()":
                    res = paymentDetails.getTaxAmount().toString();
                    break;
                case "SUBTOTAL()":
                    res = paymentDetails.getSubtotal().toString();
                    break;
                case "TOTAL()":
                    res = paymentDetails.getTotal().toString();
                    break;
            }
        } catch (IOException | PaymentDetails.InsufficientPaymentInfoException | PaymentDetails.WrongAddressException e) {
            Timber.e(e);
        }
        return res;
    }


    /**
     * Reads the config and the user id, looks up the form's control as a PaymentControl, and gets
     * details from the payment source chosen by the factory. It uses the first form value holding
     * a non-null address, or an empty Address when no form value has one.
     */
    private PaymentDetails getPaymentDetails()
            throws PaymentDetails.InsufficientPaymentInfoException, IOException, PaymentDetails.WrongAddressException {
        Config config = NorranexApplication.getConfig();
        int appId = NorranexApplication.getInstance().getUserInfo().getID();
        PaymentSettings paymentSettings = config.getPaymentSettings();
        PaymentControl paymentControl = (PaymentControl) config.getControlById(getFormValue().getControlId());
        SAddressInputValue.Address addInfo = new SAddressInputValue.Address();
        // The loop stops at the first address found, so the order of getValues decides which
        // address is used when a form has several.
        for (SValue value : getFormValue().getValues()) {
            if (value instanceof SAddressInputValue) {
                SAddressInputValue sAddressInputValue = (SAddressInputValue) value;
                if (sAddressInputValue.getAddress() != null) {
                    addInfo = sAddressInputValue.getAddress();
                    break;
                }
            }
        }
        PaymentDetails paymentDetails = PaymentSourceFactory.getChoiceSourceImpl(paymentSettings, paymentControl, getFormValue(), appId)
                .getPaymentDetails(addInfo);
        return paymentDetails;
    }
}
