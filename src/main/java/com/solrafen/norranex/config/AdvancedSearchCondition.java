/*
 * Lists the conditions an advanced search can use, each tied to a local operator string. Three
 * mappings run from it: to a display label, to the operator the server expects, and back from a
 * server operator to a condition. The distance conditions share their server operators with
 * less-or-equal and greater-or-equal, so the reverse mapping needs the data field to tell them
 * apart.
 */
package com.solrafen.norranex.config;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.utils.Utils;

public enum AdvancedSearchCondition {
    DEFAULT_VALUE(""),
    EQUALS("="),
    NOT_EQUALS("!="),
    CONTAINS("LIKE"),
    DOES_NOT_CONTAIN("NOT LIKE"),
    LESS("<"),
    GREATER(">"),
    LESS_OR_EQUAL("<="),
    GREATER_OR_EQUAL(">="),
    RANGE("<->"),
    WITHIN_X_MILES("<-"),
    BEYOND_X_MILES("->"),
    LEFT_BRACKET("("),
    RIGHT_BRACKET(")"),
    IS_NULL("IS NULL");




    /**
     * getByOperator returns the first constant whose string matches, so a duplicate string would
     * hide the later constant.
     */
    private String operator;

    private AdvancedSearchCondition(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Picks a label by the operator string. The negated, contains and range labels come from
     * localized strings with English fallbacks. The brackets and IS NULL match no branch and
     * return an empty string.
     */
    public String getOperatorUI() {
        String result = "";

        if (operator.equals("")) {
                result = "";
        } else if (operator.equals("=")) {
                result = "=";
        } else if (operator.equals("!=")) {
                result = Utils.getLocalString("notEqualSearchOperator", "NOT =");
        } else if (operator.equals("LIKE")) {
                result = Utils.getLocalString("containsSearchOperator", "contains");
        } else if (operator.equals("NOT LIKE")) {
                result = Utils.getLocalString("notContainSearchOperator", "does not contain");
        } else if (operator.equals("<")) {
                result = "<";
        } else if (operator.equals(">")) {
                result = ">";
        } else if (operator.equals("<=")) {
                result = "<=";
        } else if (operator.equals(">=")) {
                result = ">=";
        } else if (operator.equals("<->")) {
                result = Utils.getLocalString("rangeSearchOperator", "range");
        } else if (operator.equals("<-")) {
                // The distance label follows the app's distance unit setting: "Miles" gives the
                // miles wording, and any other value gives the kilometers wording.
                String distanceUnits = NorranexApplication.getInstance().getDistanceUnits();
                result = "Miles".equals(distanceUnits) ?
                        Utils.getLocalString("withinXMilesSearchOperator", "within X miles") :
                        Utils.getLocalString("withinXKilometersSearchOperator", "within X kilometers");
        } else if (operator.equals("->")) {
                String distanceUnits = NorranexApplication.getInstance().getDistanceUnits();
                result = "Miles".equals(distanceUnits) ?
                        Utils.getLocalString("beyondXMilesSearchOperator", "beyond X miles") :
                        Utils.getLocalString("beyondXKilometersSearchOperator", "beyond X Kilometers");
        }

        return result;
    }

    /**
     * RANGE, the brackets, IS_NULL and DEFAULT_VALUE have no server form and give an empty string.
     * CONTAINS maps to the word "contains", not to its local "LIKE".
     */
    public static String getServerOperator(AdvancedSearchCondition uiOperator) {
        String serverOperator = "";

        if (uiOperator.equals(EQUALS)) {
            serverOperator = "=";
        } else if (uiOperator.equals(NOT_EQUALS)) {
            serverOperator = "!=";
        } else if (uiOperator.equals(GREATER)) {
            serverOperator = ">";
        } else if (uiOperator.equals(GREATER_OR_EQUAL)) {
            serverOperator = ">=";
        } else if (uiOperator.equals(LESS)) {
            serverOperator = "<";
        } else if (uiOperator.equals(LESS_OR_EQUAL)) {
            serverOperator = "<=";
        } else if (uiOperator.equals(CONTAINS)) {
            serverOperator = "contains";
        } else if (uiOperator.equals(DOES_NOT_CONTAIN)) {
            serverOperator = "notContains";
        } else if (uiOperator.equals(WITHIN_X_MILES)) {
            serverOperator = "<=";
        } else if (uiOperator.equals(BEYOND_X_MILES)) {
            serverOperator = ">=";
        }

        return serverOperator;
    }

    /**
     * Unknown operators give DEFAULT_VALUE. The field is consulted only for "<=" and ">=". With a
     * "location" field, "<=" becomes WITHIN_X_MILES, and otherwise LESS_OR_EQUAL, so
     * WITHIN_X_MILES round-trips only when the field is passed. A null field counts as
     * non-location.
     */
    public static AdvancedSearchCondition fromServerOperator(String serverConditionOperator, DataField field) {
        AdvancedSearchCondition uiOperator = DEFAULT_VALUE;

        if (serverConditionOperator.equals("=")) {
            uiOperator = EQUALS;
        } else if (serverConditionOperator.equals("!=")) {
            uiOperator = NOT_EQUALS;
        } else if (serverConditionOperator.equals("<")) {
            uiOperator = LESS;
        } else if (serverConditionOperator.equals("<=")) {
            uiOperator = field != null && field.getFieldType().equals("location") ?
                    WITHIN_X_MILES : LESS_OR_EQUAL;
        } else if (serverConditionOperator.equals(">")) {
            uiOperator = GREATER;
        } else if (serverConditionOperator.equals(">=")) {
            uiOperator = field != null && field.getFieldType().equals("location") ?
                    BEYOND_X_MILES : GREATER_OR_EQUAL;
        } else if (serverConditionOperator.equals("contains")) {
            uiOperator = CONTAINS;
        } else if (serverConditionOperator.equals("notContains")) {
            uiOperator = DOES_NOT_CONTAIN;
        }

        return uiOperator;
    }

    /**
     * Tries the local operator strings first and also accepts "contains", the server word for
     * CONTAINS. Anything else, including null, gives DEFAULT_VALUE.
     */
    public static AdvancedSearchCondition getByOperator(String operator) {
        for(AdvancedSearchCondition option : values()) {
            if(option.operator.equals(operator)) {
                return option;
            }
        }

        if("contains".equals(operator)) {
            return CONTAINS;
        }

        return DEFAULT_VALUE;
    }
}
