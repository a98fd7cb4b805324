/*
 * Resolves data-source field references used in formulas. getFormulaValueFromItem reads
 * "prefix.field" references, with prefix "parent" or "current", against a DatasourceItem.
 * replaceDataSourceItemTagsInString substitutes each tag found by the engine's variable pattern,
 * using that lookup first and falling back to a plain field of the item itself.
 */
package com.solrafen.norranex.formulas.tasks;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.formulas.FormulasEngine;
import com.solrafen.norranex.values.SNumericValue;
import com.solrafen.norranex.values.SValue;

import java.util.Map;
import java.util.regex.Matcher;

public class FormulasHelper {
    public static String replaceDataSourceItemTagsInString(String string, DatasourceItem DSItem) {
        Matcher matcher = FormulasEngine.variablesPattern.matcher(string);
        // Group 0 is the whole tag and group 1 the reference inside it; String.replace swaps every
        // occurrence of that tag, while the matcher keeps scanning the original text; tags with no
        // value stay as written.
        while (matcher.find()) {
            String tag = matcher.group(0);
            String fieldName = matcher.group(1);
            BaseCalculationTask.DSFormulaValue formulaValue = FormulasHelper.getFormulaValueFromItem(fieldName, DSItem);
            if (formulaValue != null) {
                string = string.replace(tag, formulaValue.value.toString());
            } else {
                // Fallback treats the whole reference as a key in the item's own values.
                SValue value = DSItem.getValues().get(fieldName);
                if (value != null) {
                    string = string.replace(tag, value.toString());
                }
            }
        }
        return string;
    }

    /**
     * Locks on the class, so concurrent lookups run one at a time.
     */
    synchronized public static BaseCalculationTask.DSFormulaValue getFormulaValueFromItem(String fieldRef, DatasourceItem DSItem) {
        if (DSItem != null) {
            // Only the first two segments are used: "parent.city" reads field "city" of the parent
            // item, and "parent.city.name" also reads "city".
            String[] links = fieldRef.split("\\.");
            if (links.length > 1) {
                String prefix = links[0];
                String fieldName = links[1];
                DatasourceItem referencedItem = null;
                // Any other prefix leaves referencedItem null, so the method returns null.
                switch (prefix) {
                    case "parent":
                        referencedItem = DSItem.getParentItem();
                        break;
                    case "current":
                        referencedItem = DSItem;
                        break;
                }

                if (referencedItem != null) {
                    BaseCalculationTask.DSFormulaValue formulaValue = new BaseCalculationTask.DSFormulaValue();
                    formulaValue.fieldName = fieldName;
                    // The primary key field is read from the item's key, not from its values map,
                    // and is wrapped as text in an SNumericValue.
                    if (fieldName.equals("norranex_primary_key")) {
                        String key = referencedItem.getNorranexPrimaryKey();
                        SValue keyValue = SNumericValue.createEmpty();
                        keyValue.setTextValue(key);
                        formulaValue.value = keyValue;
                    } else {
                        Map<String, SValue> values = referencedItem.getValues();
                        if (values.containsKey(fieldName)) {
                            formulaValue.value = values.get(fieldName);
                        } else {
                            // A missing field gives an empty SValue instead of null, so callers
                            // still substitute it; null is kept for unresolvable references.
                            formulaValue.value = SValue.createEmpty();
                        }
                    }
                    formulaValue.item = referencedItem;
                    return formulaValue;
                }
            }
        }
        return null;
    }
}
