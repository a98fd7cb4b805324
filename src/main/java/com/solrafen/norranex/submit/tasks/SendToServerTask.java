/*
 * Sends a submitted form to the external URL named in the form action and reports the raw
 * response. run calls sendToServer, which builds a name-to-value parameter map in one of two ways.
 * With the JSON format every value's JSON goes into one array under the key data. Otherwise each
 * value whose control is a FormInput is added under the control's parameter name, and location and
 * code inputs add extra parameters. The map is sent through the requestor with the action's method
 * type, and only a non-null response string marks success.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import timber.log.Timber;

class SendToServerTask extends FormSubmitTask {

    /**
     * Used to find the control for each value when building key/value parameters; the JSON format
     * does not read it.
     */
    private UniversalForm formControl;

    public SendToServerTask(FormAction action, SFormValue form, UniversalForm formControl) {
        super(action, form);
        this.formControl = formControl;
    }

    @Override
    public void run() {
        ActionResult result = sendToServer(getAction(), getFormValue());
        setSuccessfullyFinished(result.isSuccess());
        setActionResult(result);
    }

    private ActionResult sendToServer(FormAction action, SFormValue form) {
        ActionResult result = new ActionResult();
        result.setActionType("serverRequest");
        String url = action.getUrl();
        String responseType = action.getResponseType();
        String parametersFormat = action.getParametersFormat();

        Map<String, String> requestParams = new HashMap<>();

        // Only the exact string JSON selects the array format; any other value, including null,
        // uses key/value parameters.
        if ("JSON".equals(parametersFormat)) {
            Collection<SValue> values = form.getValues();
            JSONArray jsonArray = new JSONArray();
            for (SValue value : values) {
                // A value whose toJson throws is logged and left out, so the remaining values are
                // still sent.
                try {
                    jsonArray.put(value.toJson());
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            // For example, two values that convert cleanly produce a single parameter data holding
            // a two-element JSON array string.
            requestParams.put("data", jsonArray.toString());
        } else {
            Collection<SValue> values = form.getValues();
            for (SValue value : values) {
                try {
                    Control control = formControl.getControlByControlId(value.getControlId());
                    // Values with no matching control, or whose control is not a form input, are
                    // not sent.
                    if (!(control instanceof FormInput)) {
                        continue;
                    }
                    if (control instanceof LocationInput) {
                        if (value instanceof SLocationValue) {
                            SLocationValue locationValue = (SLocationValue) value;
                            LocationInput locationInput = (LocationInput) control;
                            String addressParameterName = locationInput.getAddressParameterName();
                            // The address is looked up from the coordinates only when an address
                            // parameter is named; a failed lookup is logged, and latitude,
                            // longitude and the rest still go out.
                            if (StringUtils.isNotBlank(addressParameterName)) {
                                try {
                                    String addressStr = LocationUtils.addressToString(
                                            LocationUtils.getAddressByLocation(locationValue.getLatitude(), locationValue.getLongitude()));
                                    requestParams.put(addressParameterName, addressStr);
                                } catch (Exception e) {
                                    Timber.e(e);
                                }
                            }
                            String latParameterName = locationInput.getLatitudeParameterName();
                            if (StringUtils.isNotBlank(latParameterName)) {
                                requestParams.put(latParameterName, String.valueOf(locationValue.getLatitude()));
                            }
                            String longParameterName = locationInput.getLongitudeParameterName();
                            if (StringUtils.isNotBlank(longParameterName)) {
                                requestParams.put(longParameterName, String.valueOf(locationValue.getLongitude()));
                            }
                            // The map image path is sent only when the control asks for the image
                            // and also names a parameter for it.
                            if (locationInput.isIncludeMapImage()) {
                                String mapImageParameterName = locationInput.getMapImageParameterName();
                                if (StringUtils.isNotBlank(mapImageParameterName)) {
                                    requestParams.put(mapImageParameterName, locationValue.getPath());
                                }
                            }
                        }
                    } else if (control instanceof CodeInput && value instanceof SCodeValue) {
                        CodeInput codeInput = (CodeInput) control;
                        SCodeValue codeValue = (SCodeValue) value;
                        String parameterImageName = codeInput.getParameterImageName();
                        if (StringUtils.isNotBlank(parameterImageName)) {
                            requestParams.put(parameterImageName, codeValue.getPath());
                        }
                    }
                    // Location and code inputs also reach this point, so their value's toString is
                    // sent under the control's parameter name too; a later put with the same key
                    // overwrites an earlier one.
                    String key = ((FormInput) control).getParameterName();
                    String paramValue = value.toString();
                    if (StringUtils.isNotBlank(key) && paramValue != null) {
                        requestParams.put(key, paramValue);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }

        String methodType = action.getMethodType();

        String res = null;
        try {
            // A thrown exception leaves res null, which the lines below turn into a failed result
            // with null result text.
            res = getRequestor().executeExternalServerRequest(url, requestParams, methodType);
        } catch (Exception e) {
            Timber.e(e, "on sendToServer");
        }
        result.setResult(res);
        result.setResponseType(responseType);
        // Success depends only on getting a non-null response, not on its content or response
        // type.
        result.setSuccess(res != null);

        return result;
    }

    @Override
    public boolean canRunOffline() {
        return false;
    }
}
