/*
 * Describes what a form submission does: an action type picked from the string constants, an HTTP
 * method, a response handling mode, a URL, a parameter format, and data source, command and
 * aggregate details. The helper methods read these fields to classify the action, such as whether
 * it targets a data source or runs in command mode. Instances are Serializable, and equals and
 * hashCode compare the same set of fields, which leaves out guid, multipleAdding and fillFormFrom.
 */
package com.solrafen.norranex.config;

import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.DataSourceEnums.AggregateFunctionType;
import com.solrafen.norranex.utils.DataSourceEnums.FillFormFrom;
import com.solrafen.norranex.utils.DataSourceEnums.SubmissionType;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class FormAction implements Serializable {
    /**
     * Fixed so stored serialized forms stay readable; changing it makes those forms fail to
     * deserialize.
     */
    private static final long serialVersionUID = 8797516982990765303L;
    
    public static final String METHOD_TYPE_GET = "GET";
    public static final String METHOD_TYPE_POST = "POST";
    public static final String RESPONSE_TYPE_HTML = "html";
    public static final String RESPONSE_TYPE_URL = "url";
    public static final String RESPONSE_TYPE_STATUS = "status";
    public static final String RESPONSE_TYPE_MESSAGE = "message";

    /**
     * Values for parametersFormat; the dictionary format is the default for new instances.
     */
    public static final String REQUEST_PARAMETER_TYPE_DICTIONARY = "Name/value pairs";
    public static final String REQUEST_PARAMETER_TYPE_JSON = "JSON";

    public static final String ACTION_TYPE_NONE = "_";

    public static final String ACTION_TYPE_EMAIL = "email";
    public static final String ACTION_TYPE_SERVER = "serverRequest";
    public static final String ACTION_TYPE_SUBMIT = "submit";
    public static final String ACTION_TYPE_DATA_SOURCE = "submitByDatasource";
    public static final String ACTION_TYPE_LOGIN = "submitLogin";
    public static final String ACTION_TYPE_SIGN_UP = "submitSignUp";
    public static final String ACTION_TYPE_EDIT_CARD = "submitEditCard";
    public static final String ACTION_TYPE_ADD_CARD = "submitAddCard";
    public static final String ACTION_TYPE_PAYMENT = "submitPayment";
    public static final String ACTION_TYPE_PDF_FORM = "submitPdfForm";
    public static final String ACTION_TYPE_NETWORK_DRIVERS = "networkDrivers";
    public static final String ACTION_TYPE_SECOND_DATA_SOURCE = "submitToSecondaryDatasource";

    /**
     * Starts as the "_" no-action value, so a FormAction made with the no-argument constructor has
     * no action.
     */
    private String actionType = ACTION_TYPE_NONE;
    private String methodType = "";
    private String responseType = "";
    private String url = "";
    private String parametersFormat = REQUEST_PARAMETER_TYPE_DICTIONARY;
    /**
     * Defaults to 0 when never set, and it takes part in equality.
     */
    private int dataSourceId;

    private boolean multipleAdding;

    private String command;
    private String guid;

    private SubmissionType submissionType;
    private FillFormFrom fillFormFrom;

    private AggregateFunction aggregateFunction;

    public FormAction() {
    }

    public FormAction(String actionType) {
        this.actionType = actionType;
    }

    // --------------------------  Setters and getters --------------------------------------

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isMultipleAdding() {
        return multipleAdding;
    }

    public void setMultipleAdding(boolean multipleAdding) {
        this.multipleAdding = multipleAdding;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getParametersFormat() {
        return parametersFormat;
    }

    public void setParametersFormat(String parametersFormat) {
        this.parametersFormat = parametersFormat;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public SubmissionType getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(SubmissionType submissionType) {
        this.submissionType = submissionType;
    }

    public FillFormFrom getFillFormFrom() {
        return fillFormFrom;
    }

    public void setFillFormFrom(FillFormFrom fillFormFrom) {
        this.fillFormFrom = fillFormFrom;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    // --------------------------  Helpers --------------------------------------

    public boolean isAggregateAllFunction() {
        // True only when an aggregate function is set and its type is ALL; a null function gives
        // false.
        return aggregateFunction != null && aggregateFunction.getFunctionType() == AggregateFunctionType.ALL;
    }

    public boolean isUseCommandMode() {
        // StringUtils.isNotEmpty does not trim, so null or "" gives false but a single space " "
        // gives true.
        return StringUtils.isNotEmpty(command);
    }

    public boolean isDataSourceAction() {
        // True for the primary and the secondary data source submit types only.
        return ACTION_TYPE_DATA_SOURCE.equals(actionType) || ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    public boolean shouldSubmitToChildDataSources() {
        // Leaves out the secondary type: "submitByDatasource" gives true, while
        // "submitToSecondaryDatasource" passes isDataSourceAction and then fails the second check.
        return isDataSourceAction() && !ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    // --------------------------  Overrides of Object --------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormAction that = (FormAction) o;

        if (dataSourceId != that.dataSourceId) return false;
        // actionType is compared directly without a null check, unlike the fields below it.
        if (!actionType.equals(that.actionType)) return false;
        if (methodType != null ? !methodType.equals(that.methodType) : that.methodType != null) return false;
        if (responseType != null ? !responseType.equals(that.responseType) : that.responseType != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (parametersFormat != null ? !parametersFormat.equals(that.parametersFormat) : that.parametersFormat != null)
            return false;
        if (command != null ? !command.equals(that.command) : that.command != null) return false;
        // Enums are compared by identity, which also handles null on both sides.
        if (submissionType != that.submissionType) return false;
        return aggregateFunction != null ? aggregateFunction.equals(that.aggregateFunction) : that.aggregateFunction == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and mixes them with the multiplier 31, so objects that
        // are equal always get equal hashes.
        int result = actionType.hashCode();
        result = 31 * result + (methodType != null ? methodType.hashCode() : 0);
        result = 31 * result + (responseType != null ? responseType.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (parametersFormat != null ? parametersFormat.hashCode() : 0);
        // The int ID is added directly without boxing; a null field adds 0 at its step.
        result = 31 * result + dataSourceId;
        result = 31 * result + (command != null ? command.hashCode() : 0);
        result = 31 * result + (submissionType != null ? submissionType.hashCode() : 0);
        result = 31 * result + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
        return result;
    }
}
