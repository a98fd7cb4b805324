/*
 * Builds a FormAction from one JSON action description, giving it a fresh guid and reading further
 * keys only for the action type it finds. Server requests take method, response type, URL and
 * parameter format. The two datasource submit types take an optional datasource id,
 * multiple-adding and command, each gated by a 1/0 flag, plus submission, fill-source and
 * aggregate enums. The private helpers supply "", false or -1 for missing keys. removeDoubleAction
 * separately de-duplicates an action list in place.
 */
package com.solrafen.norranex.config;

import com.google.gson.JsonObject;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FormActionParser {

    public static FormAction getFromJsonObject(JsonObject obj) {
        FormAction formAction = new FormAction();
        formAction.setGuid(Utils.guid());

        // A missing actionType becomes "", which matches no case, so the action then holds only
        // its guid and an empty type.
        formAction.setActionType(getFieldOfJson(obj, "actionType"));
        switch (formAction.getActionType()) {
            case "serverRequest":
                formAction.setMethodType(getFieldOfJson(obj, "methodType"));
                formAction.setResponseType(getFieldOfJson(obj, "responseType"));
                formAction.setUrl(getFieldOfJson(obj, "url"));
                formAction.setParametersFormat(parsePropertiesFormat(obj));
                break;
            case "submitByDatasource":
            case "submitToSecondaryDatasource":
                // Each optional value is read only when its flag is exactly 1; otherwise the
                // setter is not called and FormAction keeps its own default.
                if (getBooleanFieldOfJson(obj, "useDataSources")) {
                    formAction.setDataSourceId(getIntegerFieldOfJson(obj, "dataSourceId"));
                }
                if (getBooleanFieldOfJson(obj, "addToDatasource")) {
                    formAction.setMultipleAdding(getBooleanFieldOfJson(obj, "multipleAdding"));
                }
                if (getBooleanFieldOfJson(obj, "useCommandMode")) {
                    formAction.setCommand(getFieldOfJson(obj, "command"));
                }

                String submissionTypeValue = getFieldOfJson(obj, "submissionType");
                String fillFormFromValue = getFieldOfJson(obj, "fillFormFrom");
                String aggregateFunctionValue = getFieldOfJson(obj, "aggregateFunction");

                // These three are always set for submit actions, and receive "" when the key is
                // absent.
                formAction.setSubmissionType(DataSourceEnums.SubmissionType.fromValue(submissionTypeValue));
                formAction.setFillFormFrom(DataSourceEnums.FillFormFrom.fromValue(fillFormFromValue));
                formAction.setAggregateFunction(AggregateFunction.fromString(aggregateFunctionValue));
                break;
            case "networkDrivers":
                // The incoming type is not kept; this action is stored as "email".
                formAction.setActionType("email");
                break;
        }

        return formAction;
    }

    /**
     * Only an exact "JSON" yields "JSON"; any other value, including a missing key (""), yields
     * "Name/value pairs".
     */
    private static String parsePropertiesFormat(final JsonObject obj) {
        String format = getFieldOfJson(obj, "parametersFormat");
        if ("JSON".equals(format)) {
            return "JSON";
        }
        if ("Name/value pairs".equals(format)) {
            return "Name/value pairs";
        }
        return "Name/value pairs";
    }

    private static String getFieldOfJson(JsonObject obj, String field) {
        return obj.get(field) != null ? obj.get(field).getAsString() : "";
    }

    // Flags are stored as 1/0 numbers
    private static boolean getBooleanFieldOfJson(JsonObject obj, String field) {
        return obj.get(field) != null && obj.get(field).getAsInt() == 1;
    }

    private static int getIntegerFieldOfJson(JsonObject obj, String field) {
        // -1 marks an absent key, e.g. no dataSourceId gives -1.
        return obj.get(field) != null ? obj.get(field).getAsInt() : -1;
    }


    /**
     * Keeps the first of each group of equal actions, as judged by FormAction's equals and
     * hashCode, and removes later ones through the iterator. The list must therefore support
     * remove, and the survivors keep their original order.
     */
    public static void removeDoubleAction(List<FormAction> actions) {
        Set<FormAction> filter = new HashSet<>();
        Iterator<FormAction> iterator = actions.iterator();
        while (iterator.hasNext()) {
            FormAction action = iterator.next();
            if (filter.contains(action)) {
                iterator.remove();
            } else {
                filter.add(action);
            }
        }
    }
}
