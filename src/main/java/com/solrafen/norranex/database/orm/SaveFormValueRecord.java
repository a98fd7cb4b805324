/*
 * Describes one saved form value row whose value is stored through Java serialization. The string
 * id is built from the form id and item key, so the same pair always maps to the same row.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.norranex.values.SFormValue;

@DatabaseTable(tableName = "SaveFormValue")
public class SaveFormValueRecord {

    @DatabaseField(columnName = "id", id = true)
    private String id;


    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    @DatabaseField(columnName = "formId", uniqueCombo = true)
    private String formId;

    @DatabaseField(columnName = "dataSourceItemPrimaryKey", uniqueCombo = true)
    private String dataSourceItemPrimaryKey;

    public SaveFormValueRecord() {
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public void setFormId(String formId) {

        this.formId = formId;
        composeId();
    }

    public void setDataSourceItemPrimaryKey(String id) {
        this.dataSourceItemPrimaryKey = id;
        composeId();
    }

    /**
     * Runs after either setter, so the id follows the latest pair: formId "7" and key "42" give
     * "7_42", and a missing part becomes empty, so formId "7" alone gives "7_".
     */
    private void composeId() {
        StringBuilder sb = new StringBuilder();
        sb.append(formId == null ? "" : formId).append("_").append(dataSourceItemPrimaryKey == null ? "" : dataSourceItemPrimaryKey);

        this.id = sb.toString();
    }

}
