/*
 * Factory methods build empty records, children linked to a parent whose user id they inherit, and
 * wrappers that share a record's parent and metadata. getPrimaryKey falls back from the system key
 * to the text of the data source's configured primary-key field, looked up through the app config.
 * equals relies on that key, the data-source id and the last update time rather than on field
 * values.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.values.SValue;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One data-source record: typed and raw field values, Norranex system fields, and an optional
 * parent record.
 */
public class DatasourceItem implements Serializable {

    private static final long serialVersionUID = -5939341609282154525L;
    /**
     * Both value maps start empty; setValues replaces this map's reference rather than copying
     * entries into it.
     */
    private Map<String, SValue> values = new HashMap<>();
    private Map<String, String> rawValues = new HashMap<>();
    private DatasourceItem parentItem;
    private Integer dataSourceId;
    private boolean norranexIsDeleted;
    private String norranexUserId;
    private String norranexPrimaryKey;
    private Date norranexLastUpdate;
    /**
     * Date-time pattern with millisecond precision and no time-zone part.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";


    public static DatasourceItem createEmpty() {
        return new DatasourceItem();
    }

    /**
     * parentItem must be non-null, since its user id is read; the child's values start empty.
     */
    public static DatasourceItem createEmptyChild(DatasourceItem parentItem, Integer childDataSourceId) {
        DatasourceItem childItem = DatasourceItem.createEmpty();
        childItem.setParentItem(parentItem);
        childItem.setDataSourceId(childDataSourceId);
        childItem.setNorranexUserId(parentItem.getNorranexUserId());
        return childItem;
    }

    /**
     * An item without a data-source id is treated as invalid.
     */
    public static boolean isItemValid(DatasourceItem item) {
        return item != null && item.getDataSourceId() != null;
    }

    /**
     * Shallow copy: the maps are new, so adding or removing fields on the copy leaves the original
     * alone, but the SValue objects, the parent and the Date are shared.
     */
    public DatasourceItem copy() {
        DatasourceItem newDatasourceItem = new DatasourceItem();
        newDatasourceItem.values.putAll(this.values);
        newDatasourceItem.rawValues.putAll(this.rawValues);
        newDatasourceItem.setParentItem(this.getParentItem());
        newDatasourceItem.dataSourceId = this.dataSourceId;
        newDatasourceItem.norranexIsDeleted = this.norranexIsDeleted;
        newDatasourceItem.norranexUserId = this.norranexUserId;
        newDatasourceItem.norranexPrimaryKey = this.norranexPrimaryKey;
        newDatasourceItem.norranexLastUpdate = this.norranexLastUpdate;
        return newDatasourceItem;
    }

    public String getNorranexUserId() {
        return norranexUserId;
    }

    public void setNorranexUserId(String norranexUserId) {
        this.norranexUserId = norranexUserId;
    }

    public String getNorranexPrimaryKey() {
        return norranexPrimaryKey;
    }

    /**
     * Prefers the system key and otherwise reads the primary-key field's text. For example, an
     * item with no system key, whose data source makes field id the key and whose id value has
     * text 42, returns 42.
     */
    public String getPrimaryKey(){
        return (norranexPrimaryKey != null) ? norranexPrimaryKey : getPrimaryKeyFromField();
    }

    /**
     * Returns "" when no primary-key field is defined or the item holds no value for it.
     */
    private String getPrimaryKeyFromField(){
        String primaryKeyFieldId = getPrimaryKeyFieldIdFromField();
        if (primaryKeyFieldId == null) return "";
        SValue value = values.get(primaryKeyFieldId);
        return (value != null) ? value.getTextValue() : "";
    }

    /**
     * Returns "" when the item has no data-source id or the config does not know that id, but null
     * when the data source has no primary-key field.
     */
    public String getPrimaryKeyFieldIdFromField(){
        if (getDataSourceId() == null) return "";
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(getDataSourceId());
        if (dataSource == null) return  "";
        DataField primaryKeyField = dataSource.getPrimaryKeyField();
        return (primaryKeyField == null) ? null : primaryKeyField.getId();
    }

    public void setNorranexPrimaryKey(String norranexPrimaryKey) {
        this.norranexPrimaryKey = norranexPrimaryKey;
    }

    public Date getNorranexLastUpdate() {
        return norranexLastUpdate;
    }

    public void setNorranexLastUpdate(Date norranexLastUpdate) {
        this.norranexLastUpdate = norranexLastUpdate;
    }

    public boolean isNorranexIsDeleted() {
        return norranexIsDeleted;
    }

    public void setNorranexIsDeleted(boolean norranexIsDeleted) {
        this.norranexIsDeleted = norranexIsDeleted;
    }

    public Map<String, SValue> getValues() {
        return values;
    }

    public Map<String, String> getRawValues() {
        return rawValues;
    }

    public void setValues(Map<String, SValue> values) {
        this.values = values;
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }

    /**
     * The wrapper takes this item's parent, not this item, as its parent. It keeps the source id,
     * user and last update, resets the deleted flag, and has no values or primary key.
     */
    public DatasourceItem createParentWrapper() {
        DatasourceItem newWrapper = new DatasourceItem();
        newWrapper.setParentItem(parentItem);
        newWrapper.setDataSourceId(getDataSourceId());
        newWrapper.setNorranexIsDeleted(false);
        newWrapper.setNorranexLastUpdate(getNorranexLastUpdate());
        newWrapper.setNorranexUserId(getNorranexUserId());
        return newWrapper;
    }

    /**
     * Only typed values count here; raw values are ignored.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Field values and the deleted flag are not compared, so two records with the same source,
     * effective key and last update are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatasourceItem)) return false;

        DatasourceItem that = (DatasourceItem) o;

        if (dataSourceId != null ? !dataSourceId.equals(that.dataSourceId) : that.dataSourceId != null)
            return false;
        if (getPrimaryKey() != null ? !getPrimaryKey().equals(that.getPrimaryKey()) : that.getPrimaryKey() != null) return false;
        if (getNorranexLastUpdate() != null ? !getNorranexLastUpdate().equals(that.getNorranexLastUpdate()) : that.getNorranexLastUpdate() != null)
            return false;

        return true;
    }

    /**
     * Hashes the key and last update only when the system key is non-empty; otherwise it hashes
     * the values map, so two keyless items with the same source id and equal values hash alike.
     */
    @Override
    public int hashCode() {
        int result = dataSourceId != null ? dataSourceId.hashCode() : 0;
        if (StringUtils.isNotEmpty(norranexPrimaryKey)) {
            result = 31 * result + (getPrimaryKey() != null ? getPrimaryKey().hashCode() : 0);
            result = 31 * result + (getNorranexLastUpdate() != null ? getNorranexLastUpdate().hashCode() : 0);
        } else {
            result = 31 * result + (values != null ? values.hashCode() : 0);
        }
        return result;
    }
}
