/*
 * Runnable that evaluates one Calculation against a form's values and reports the outcome through
 * a CalculationCallback. run asks the subclass whether the goal is supported, then calls the
 * subclass's recalculate; the boolean subclass delegates to the shared recalculate(String,
 * DataType) pipeline. That pipeline replaces each variable with text taken from a named control,
 * the parent form or the form's datasource item. It then reduces NUMBER{...} inside an .indexOf(
 * call to its digits, substitutes SUM(<table.field>), TOTAL and PRIMARYKEY, and hands the text to
 * FormulasEngine. Unsupported goals and thrown exceptions both give the callback a null result.
 */
package com.solrafen.norranex.formulas.tasks;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TableSelectionDataMapping;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.formulas.Calculation;
import com.solrafen.norranex.formulas.CalculationGoal;
import com.solrafen.norranex.formulas.FormulasEngine;
import com.solrafen.norranex.values.SCalculatedFieldValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.STableValueBase;
import com.solrafen.norranex.values.SValue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public abstract class BaseCalculationTask implements Runnable {
    private SFormValue formValue;
    /**
     * When true, names starting with "parentfield" are not looked up in the parent form and fall
     * through to the datasource-item branch instead.
     */
    private boolean notRecalculateParent;
    /**
     * Set after construction through setSessionId and passed back with every callback result. It
     * takes part in equals and hashCode, so changing it while a task sits in a hash-based
     * collection breaks lookups.
     */
    private String sessionId;
    private CalculationCallback callback;
    protected Calculation calculation;
    /**
     * Maps a control's name, as written in formulas, to its control id; every name-based lookup
     * below goes through it.
     */
    private Map<String, String> controlNames;
    /**
     * Handed back unchanged with every callback result; it may be null.
     */
    private final Integer index;

    BaseCalculationTask(Calculation calculation,
                        Map<String, String> controlNames,
                        SFormValue formValue,
                        boolean notRecalculateParent,
                        Integer index) {
        this.calculation = calculation;
        this.controlNames = controlNames;
        this.formValue = formValue;
        this.notRecalculateParent = notRecalculateParent;
        this.index = index;
    }

    public void setCallback(CalculationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Everything, including reading the formula, runs inside the try, so any exception is
            // logged and reported as a null result instead of escaping the worker thread.
            Control control = calculation.getControl();
            String controlName = control == null ? "null" : control.getName();
            String controlId = calculation.getControlId();
            String formula = calculation.getFormula().getFormula();

            Timber.i("Calculation for:" + controlName + "|Id=" + controlId + "|thread=" + Thread.currentThread().getName());

            // A goal this subclass does not handle gives the callback a null result.
            if (!canBeCalculated(calculation.getGoal())) {
                Timber.e("Goal is wrong");
                if (callback != null) {
                    callback.onResult(calculation, null, sessionId, index);
                }
                return;
            }

            // The goal passed the check, so the subclass computes the value; whatever it returns,
            // null included, goes to the callback with the session id and index.
            SValue value = recalculate(formula, control, controlId);
            if (callback != null) {
                callback.onResult(calculation, value, sessionId, index);
            }
        } catch (Exception e) {
            Timber.e(e);
            if (callback != null) {
                callback.onResult(calculation, null, sessionId, index);
            }
        }
    }

    abstract boolean canBeCalculated(CalculationGoal goal);

    abstract SValue recalculate(String formula, Control control, String controlId);

    protected SFormValue getFormValue() {
        return formValue;
    }

    protected Map<String, String> getControlNames() {
        return controlNames;
    }

    protected String recalculate(String formula, DataType dataType) {
        SFormValue formValue = getFormValue();

        Timber.d("Formula before replace: %s", formula);

        // Group 0 is the whole variable token, which is replaced literally wherever it occurs;
        // group 1 is the name passed to getVariableValue. A variable that resolves to null stays
        // in the formula as written.
        Matcher matcher = FormulasEngine.variablesPattern.matcher(formula);

        // The matcher was built on the original text, so replacements made inside the loop do not
        // change which tokens are found.
        while (matcher.find()) {
            String variable = matcher.group(0);
            String field = matcher.group(1);
            String value = getVariableValue(field, formValue, dataType);
            Timber.d("Field: " + field + " : " + value);
            if (value != null) {
                formula = formula.replace(variable, value);
            }
        }
        formula = checkValuesInFormula(formula);

        Timber.d("Formula after replace: %s", formula);

        String result = executeExpression(formula, dataType);

        Timber.d("Result: %s", result);

        return result;
    }

    /**
     * Resolves one variable name to formula text by trying three sources in order: a known control
     * name, then a parent-form field, then the form's datasource item. It returns null when the
     * config is missing or no source has a value.
     */
    private String getVariableValue(final String varField, final SFormValue formValue, DataType dataType) {
        DatasourceItem item = formValue.getDatasourceItem();
        String varName = varField;
        String fieldName = null;

        // Only the first dot splits the name: "a.b.c" gives control name "a" and field part "b.c".
        int index = varName.indexOf('.');
        if (index > -1) {
            fieldName = varName.substring(index + 1);
            varName = varName.substring(0, index);
        }

        String result = null;

        Config config = NorranexApplication.getConfig();

        if (config == null) {
            Timber.e("Config is null");
            return result;
        }

        // A known control name wins over the other sources. With a field part, the sub-field is
        // read out of the control's value; otherwise the whole value is formatted using the
        // control's definition.
        if (getControlNames().containsKey(varName)) {
            String id = getControlNames().get(varName);
            SValue value = formValue.getValueByControlId(id);
            if (value != null) {
                if (StringUtils.isNotEmpty(fieldName)) {
                    result = getFieldFromValue(value, fieldName, dataType);
                } else {
                    Control control = config.getControlById(id);
                    result = FormulasEngine.valueToString(control, value);
                }
            }
        } else if (isParentFormValue(varField)) {
            SValue value = getParentFieldValue(varField, formValue);
            if (value != null) {
                Timber.w("Parent field value is undefined");
                Control control = config.getControlById(value.getControlId());
                if (control != null) {
                    result = FormulasEngine.valueToString(control, value);
                } else {
                    Timber.w("Parent form control info is undefined");
                }
            }
        } else {
            // Without a datasource item there is nothing left to resolve, so the variable stays in
            // the formula unreplaced.
            if (item != null) {
                // FormulasHelper is tried first. If it yields nothing with a data source id, the
                // name is looked up directly among the item's own values and formatted with the
                // field definition of the item's data source.
                DSFormulaValue formulaValue = FormulasHelper.getFormulaValueFromItem(varField, item);
                if (formulaValue != null && formulaValue.item.getDataSourceId() != null) {
                    DataSource ds = config.getDataSourceById(formulaValue.item.getDataSourceId());
                    DataField field = ds.getFieldById(formulaValue.fieldName);
                    if (field != null) {
                        result = FormulasEngine.valueToString(field, formulaValue.value);
                    }
                } else {
                    SValue value = item.getValues().get(varField);
                    if (value != null && item.getDataSourceId() != null) {
                        final DataField dataField = config.getDataSourceById(item.getDataSourceId().intValue()).getFieldById(varField);
                        result = FormulasEngine.valueToString(dataField, value);
                    }
                }
            } else {
                Timber.e("Invalid field:%s", varField);
            }
        }

        return result;
    }

    /**
     * Reads a sub-field out of a calculated-field value, through its single item, or out of a list
     * value, through its selected items. Any other value type yields null.
     */
    private String getFieldFromValue(SValue value, final String varField, final DataType dataType) {
        String result = null;
        if (value instanceof SCalculatedFieldValue) {
            SCalculatedFieldValue calculatedFieldValue = (SCalculatedFieldValue) value;
            DatasourceItem item = calculatedFieldValue.getDatasourceItem();
            if (item != null) {
                DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(item.getDataSourceId());
                DataField field = dataSource != null ? dataSource.getFieldById(varField) : null;
                if (field != null) {
                    SValue val = item.getValues().get(varField);
                    result = FormulasEngine.valueToString(field, val);
                }
            }
            // A missing item or an unknown field still produces text, namely an empty value
            // formatted for the requested data type.
            if (result == null) {
                result = FormulasEngine.valueToString(dataType, SValue.createEmpty());
            }
        } else if (value instanceof SListValue) {
            SListValue listValue = (SListValue) value;
            if (listValue.getDataSourceItems() != null) {
                Set<DatasourceItem> dataSourceItems = listValue.getDataSourceItems();
                if (!dataSourceItems.isEmpty()) {
                    // The field definition comes from the data source of whichever item the set
                    // yields first.
                    Integer dataSourceId = dataSourceItems.iterator().next().getDataSourceId();
                    DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
                    DataField field = dataSource != null ? dataSource.getFieldById(varField) : null;
                    if (field != null) {
                        FluentIterable<SValue> iterable = FluentIterable.from(dataSourceItems).transform(new Function<DatasourceItem, SValue>() {
                            @Override
                            public SValue apply(DatasourceItem input) {
                                return input != null ? input.getValues().get(varField) : null;
                            }
                        });

                        // With exactly one item, iterable.get(0) is that item's value; with more,
                        // all the values are combined by valuesArrayToString.
                        result = dataSourceItems.size() > 1
                                ? FormulasEngine.valuesArrayToString(field, iterable, dataType)
                                : FormulasEngine.valueToString(field, iterable.get(0));
                    }
                }
                // An empty item set or an unknown field still gives the formatted empty value;
                // only a null item set leaves the result null.
                if (result == null) {
                    result = FormulasEngine.valueToString(dataType, SValue.createEmpty());
                }
            }
        }
        return result;
    }

    /**
     * Substitutes table sums, TOTAL and PRIMARYKEY, then runs the finished expression through
     * FormulasEngine. If any SUM cannot be computed, it returns "" without executing anything.
     */
    private String executeExpression(String formula, DataType dataType) {
        DatasourceItem item = getFormValue().getDatasourceItem();

        List<String> fieldSumArrays = new ArrayList<>();
        // Example: "SUM(<Items.Price>) + 1" splits into "" and "<Items.Price>) + 1". The text
        // before the first ")" rebuilds "SUM(<Items.Price>)", and stripping "SUM(<" and ">)"
        // leaves "Items.Price" for getTableSum.
        String[] sums = formula.split("SUM\\(");

        if (sums.length > 1) {
            for (int i = 1; i < sums.length; i++) {
                if (sums[i].contains(")")) {
                    fieldSumArrays.add("SUM(" + sums[i].split("\\)")[0] + ")");
                }
            }
        }

        for (String fieldSum : fieldSumArrays) {
            String sumValue = fieldSum.replace("SUM(<", "").replace(">)", "");
            Double fieldSumResult = getTableSum(sumValue);
            if (fieldSumResult == null) {
                return "";
            } else {
                // The "#.#####" pattern keeps up to five fraction digits and drops trailing zeros,
                // so a sum of 3.0 is written as "3".
                DecimalFormat format = com.solrafen.norranex.utils.StringUtils.createFormatWithDecimalSeparator("#.#####");
                formula = formula.replace(fieldSum, format.format(fieldSumResult));
            }
        }
        if (formula.contains("TOTAL")) {
            int total = 0;
            if (item != null) {
                // Without a datasource item, TOTAL is replaced by 0.
                total = DataSourceManager.getInstance().getDatasourceTotalCount(item.getDataSourceId());
            }
            formula = formula.replaceAll("TOTAL", Integer.toString(total));
        }

        if (formula.contains("PRIMARYKEY")) {
            if (item != null) {
                formula = formula.replaceAll("PRIMARYKEY", item.getPrimaryKey());
            } else {
                // Without a datasource item, PRIMARYKEY is replaced by -1.
                formula = formula.replaceAll("PRIMARYKEY", "-1");
            }
        }

        return FormulasEngine.executeExpression(formula, dataType);
    }

    /**
     * For "Items.Price", this sums the column named Price over every row of the table control
     * named Items. It returns null for a name without a dot, an unknown table, a non-table value,
     * a table with no rows, or any cell that fails. Empty cells are skipped, so a table whose
     * Price cells are all empty sums to 0.0.
     */
    private Double getTableSum(String fieldFormula) {
        Config config = NorranexApplication.getConfig();
        String[] split = fieldFormula.split("\\.");
        if (split.length < 2) {
            Timber.e("Invalid formula for sum by table: " + fieldFormula);
            return null;
        }
        String tableName = split[0];
        String fieldName = split[1];
        String tableId = getControlNames().get(tableName);
        if (StringUtils.isEmpty(tableId)) {
            Timber.e("getTableSum error: can't find table control id with name " + tableName);
            return null;
        }
        SValue value = getFormValue().getValueByControlId(tableId);
        if (!(value instanceof STableValueBase)) {
            Timber.e("getTableSum error: value for control is not STableInputValue");
            return null;
        }
        STableValueBase tableValue = (STableValueBase) value;
        Control control = config.getControlById(tableId);
        List<SFormValue> values = tableValue.getRows();
        if (values.isEmpty()) {
            return null;
        }
        Double result = 0.;
        for (SFormValue formVal : values) {
            for (SValue v : formVal.getValues()) {
                try {
                    String columnName = getTableControlName(control, v.getControlId());
                    if (fieldName.equals(columnName)) {
                        String strValue = v.toString();
                        if (StringUtils.isNotEmpty(strValue)) {
                            result += Double.parseDouble(strValue);
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    // Once the sum is null it stays null. Later additions throw on unboxing and
                    // land back here, so the method returns null.
                    result = null;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * For a table-selection control, this maps a column's input field id to its data field id, or
     * returns "" when no mapping matches. For any other table, it returns the column control's
     * name.
     */
    private String getTableControlName(Control control, String id) {
        Config config = NorranexApplication.getConfig();
        if (control instanceof TableSelectionControl) {
            TableSelectionControl tableSelectionControl = ((TableSelectionControl) control);
            for (TableSelectionDataMapping mapping : tableSelectionControl.getFields()) {
                if (mapping.getInputFieldId().equals(id)) {
                    return mapping.getFieldId();
                }
            }
            return "";
        } else {
            Control controlById = config.getControlById(id);
            return controlById.getName();
        }
    }

    protected boolean isParentFormValue(String varName) {
        // Parent lookup applies only when parent recalculation is allowed and the name starts with
        // "parentfield".
        return !(isNotRecalculateParent()) && varName.startsWith("parentfield");
    }

    /**
     * For "parentfield.Name", this returns the first parent-form value whose control is named
     * "Name"; only the second dot-separated part is used. A name without a dot, or a form without
     * a parent, gives null.
     */
    protected SValue getParentFieldValue(String varName, SFormValue formValue) {
        String[] split = varName.split("\\.");
        SValue result = null;
        String fieldName;
        if (split.length > 1) {
            fieldName = split[1];
            Timber.d("Search field <" + fieldName + "> in PARENT");
            SFormValue parentValue = formValue.getParentValue();
            if (parentValue != null) {
                Config config = NorranexApplication.getConfig();
                for (SValue v : parentValue.getValues()) {
                    Control control = config.getControlById(v.getControlId());
                    if (control != null && fieldName.equals(control.getName())) {
                        result = v;
                        break;
                    }
                }
            }
            if (result != null) {
                Timber.d("Value for field <" + fieldName + "> =" + result.getTextValue());
            } else {
                Timber.d("Value for field <" + fieldName + "> is undefined");
            }
        }

        return result;
    }

    public boolean isNotRecalculateParent() {
        return notRecalculateParent;
    }

    /**
     * Holder for a variable resolved by FormulasHelper. The item's data source and fieldName
     * select the field definition used to format value.
     */
    public static class DSFormulaValue {
        public String fieldName;
        public DatasourceItem item;
        public SValue value;
    }

    /**
     * Two tasks with the same control id, goal, child id and session id are equal even when their
     * formula, form value or index differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseCalculationTask)) return false;
        final BaseCalculationTask that = (BaseCalculationTask) o;
        return Objects.equals(calculation.getControlId(), that.calculation.getControlId()) &&
                calculation.getGoal() == that.calculation.getGoal() &&
                Objects.equals(sessionId, that.sessionId) &&
                Objects.equals(calculation.getChildId(), that.calculation.getChildId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(calculation.getControlId(), calculation.getGoal(), calculation.getChildId(), sessionId);
    }

    Calculation getCalculation() {
        return calculation;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Checks the expression for invalid values. Use only for methods that have NUMBER parameter type
     */

    private String checkValuesInFormula(String formula) {
        // Only the first ".indexOf(" is handled. For "x.indexOf(NUMBER{42})", the expression is
        // ".indexOf(NUMBER{42})", the first digit run is "42", and "NUMBER{42}" is replaced by it,
        // giving "x.indexOf(42)".
        if (formula.contains(".indexOf(")) {
            String preparedExpression = formula;
            int start = preparedExpression.indexOf(".indexOf(");
            int end = preparedExpression.indexOf(")", start + ".indexOf(".length()) + 1;
            String expression = preparedExpression.substring(start, end);

            if (expression.contains("NUMBER{")) {
                Matcher matcher = Pattern.compile("[0-9]+").matcher(expression);
                if (matcher.find()) {
                    String valueInIndexOfExpression = matcher.group();
                    String toReplace = expression.substring(expression.indexOf("NUMBER{"), expression.indexOf("}") + 1);
                    return formula.replace(expression, expression.replace(toReplace, valueInIndexOfExpression));
                }
            }
        }
        return formula;
    }
}
