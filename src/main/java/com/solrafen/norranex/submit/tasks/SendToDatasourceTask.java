/*
 * Saves a submitted form's values into a configured data source, either as one record or, in
 * multiple-adding mode, as one record per table-input row. run picks the path and turns the
 * outcome or any exception into an ActionResult. When the form's item, or its parent, links to the
 * target through a relationship, callSubmit routes the write so the record carries the parent's id
 * value; MANY_TO_MANY also writes a junction row. After a successful write, table-input and
 * table-selection rows are grouped by child data source and submitted recursively, with
 * table-input children deleted before they are re-added.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.HasFieldId;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.database.relationship.RelationshipUtils;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.NetworkErrorActionResult;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Action for saving data to datasource
 */
class SendToDatasourceTask extends FormSubmitTask
{
  /**
   * Used throughout to resolve data sources and controls by id; every lookup in this class goes
   * through it.
   */
  private Config config;

  public SendToDatasourceTask (Config config, FormAction action, SFormValue formValue)
  {
    super(action, formValue);
    this.config = config;
  }

  /**
   * Network failures become a NetworkErrorActionResult, and any other exception becomes a failed
   * ActionResult carrying its message. On either exception path setSuccessfullyFinished is not
   * called, but setActionResult always runs.
   */
  @Override public void run()
  {
    FormAction action = getAction();
    ActionResult actionResult;
    try
    {
      if (action.isMultipleAdding())
      {
        actionResult = sendMultipleToDatasource(action.getDataSourceId(), action);
      } else
      {
        actionResult = sendToDatasource(action.getDataSourceId(), action);
      }
      setSuccessfullyFinished(actionResult.isSuccess());
    }
    catch (NetworkException e)
    {
      Timber.e(e);
      actionResult = NetworkErrorActionResult.from(e);
      actionResult.setResult(e.getMessage());
    }
    catch (Exception e)
    {
      Timber.e(e);
      actionResult = new ActionResult(false);
      actionResult.setResult(e.getMessage());
    }
    setActionResult(actionResult);
  }

  /**
   * Single-record path. If a relationship to the form's parent data source exists, the write goes
   * through callSubmit so the relation field gets its value; otherwise the values are written with
   * no relation data.
   */
  private ActionResult sendToDatasource(int dataSourceId, FormAction action) throws Exception
  {
    SFormValue formValue = getFormValue();
    DataSource dataSource = config.getDataSourceById(dataSourceId);
    // Null when the form has no datasource item, so a brand-new form without context always takes
    // the plain path.
    Relationship relation = getRelationship(dataSource, formValue);
    ActionResult actionResult;
    if (relation != null)
    {
      actionResult = callSubmit(relation, dataSource, formValue, action);
    } else
    {
      actionResult = sendToDatasource(dataSourceId, formValue, null, null, null, action);
    }
    return actionResult;
  }

  /**
   * Picks the parent's data source from the item's parent item, or from the item itself when it
   * has no parent. For example, an item whose parent lives in data source 3 yields the common
   * relationship between the target and data source 3. Exceptions from the lookup are logged and
   * give null, so the caller submits without a parent link instead of failing.
   */
  private Relationship getRelationship(DataSource dataSource, SFormValue formValue)
  {
    if (formValue.getDatasourceItem() == null)
    {
      return null;
    }

    DatasourceItem parentDatasourceItem = formValue.getDatasourceItem().getParentItem();
    Relationship relation = null;
    Integer parentDataSourceId;
    if (parentDatasourceItem != null)
    {
      parentDataSourceId = parentDatasourceItem.getDataSourceId();
    } else
    {
      parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();
    }

    if (parentDataSourceId == null)
    {
      return relation;
    }

    DataSource parentDataSource = config.getDataSourceById(parentDataSourceId);
    if (parentDataSource != null)
    {
      try
      {
        relation = RelationshipUtils.getCommonRelationship(dataSource, parentDataSource);
      } catch (Exception e)
      {
        Timber.e("unable submit to child. Start submit without parent");
      }
    }
    return relation;
  }

  /**
   * Any form mode other than 1 is rejected with an exception before anything is written. Every row
   * of every table-input value becomes its own form to save. The form must have a datasource item,
   * since it is dereferenced with no null check.
   */
  private ActionResult sendMultipleToDatasource(int dataSourceId, FormAction action) throws Exception
  {
    SFormValue formValue = getFormValue();
    if(formValue.getMode() != 1)
      throw new Exception("Update mode not available in multiple adding");

    List<SFormValue> datasourceForms = new ArrayList<>();
    DataSource dataSource = config.getDataSourceById(dataSourceId);
    List<SValue> values = formValue.getValues();
    for (SValue value : values)
    {
      if (value instanceof STableInputValue)
      {
        List<SFormValue> rows = ((STableInputValue) value).getRows();
        datasourceForms.addAll(rows);
      }
    }

    DatasourceItem parentDatasourceItem = formValue.getDatasourceItem().getParentItem();

    Integer parentDataSourceId;
    if (parentDatasourceItem != null)
    {
      parentDataSourceId = parentDatasourceItem.getDataSourceId();
    } else
    {
      parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();
    }

    Relationship relation = null;
    if (parentDataSourceId != null)
    {
      DataSource parentDataSource = config.getDataSourceById(parentDataSourceId);
      // Unlike getRelationship, an exception here is not caught and reaches run as a failed
      // result.
      relation = RelationshipUtils.getCommonRelationship(dataSource, parentDataSource);
    }


    // Starts as success, so an empty row list reports success. Each row then overwrites
    // actionResult, so the returned value reflects only the last row submitted.
    ActionResult actionResult = new ActionResult(true);
    for (SFormValue nextFormValue : datasourceForms)
    {
      if (nextFormValue.getDatasourceItem() == null)
      {
        // Rows without an item get an empty child item under the shared parent item, so they carry
        // the target data source id.
        DatasourceItem datasourceItem = DatasourceItem.createEmptyChild(parentDatasourceItem, dataSourceId);
        nextFormValue.setDatasourceItem(datasourceItem);
      }
      if (relation != null)
      {
        DatasourceItem datasourceItem = nextFormValue.getDatasourceItem();
        // The shared parent item is attached to each row's item before the write is routed through
        // the relationship.
        datasourceItem.setParentItem(parentDatasourceItem);
        actionResult = callSubmit(relation, dataSource, nextFormValue, action);
      } else
      {
        actionResult = sendToDatasource(dataSourceId, nextFormValue, null, null, null, action);
      }
    }

    return actionResult;
  }

  /**
   * Core write. It builds a field-to-value map from the form, adds the relation values, and gives
   * every parent id field of child relationships a value. It then updates, aggregate-updates or
   * adds a record. On success, and when the action allows it, it submits child rows.
   * relatedFieldId/relatedFieldValue and childIdFieldValues come from callSubmit or
   * sendToChildDatasource, and are null on the plain path.
   */
  private ActionResult sendToDatasource(final int dataSourceId,
                                        final SFormValue form,
                                        String relatedFieldId, String relatedFieldValue,
                                        Map<String, String> childIdFieldValues,
                                        FormAction action)
      throws Exception
  {
    Timber.d("Submit to datasource:" + form.toString());
    ActionResult actionResult = new ActionResult();
    DataSource dataSource = config.getDataSourceById(dataSourceId);
    if (dataSource == null)
    {
      actionResult.setSuccess(false);
      actionResult.setResult("DataSource not found with id = " + dataSourceId);
      return actionResult;
    }


    DataSourceEnums.SubmissionType submissionType = action != null ? action.getSubmissionType() : null;
    DatasourceItem datasourceItem = form.getDatasourceItem();
    DatasourceItem parentDatasourceItem = datasourceItem != null ? datasourceItem.getParentItem() : null;
    // A copy of the form's values. It is used both for extracting the values map and for the later
    // scan for child rows.
    Collection<SValue> sValues = new LinkedList<>(form.getValues());

    Map<String, String> valuesMap = null;
    Control control = config.getControlById(form.getControlId());
    // The source of the values map depends on the control type. Table-selection controls, PDF form
    // controls and address list-input edit forms each have their own extractor. Every other
    // control uses the generic field mapping.
    if (control instanceof TableSelectionControl)
    {
      valuesMap = DataSourceUtils.getDatasourceValuesFromTableSelection((TableSelectionControl) control, sValues);
    } else if (PdfFormControl.isPdfFormControl(control))
    {
      PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(control);
      valuesMap = DataSourceUtils.getDatasourceValuesFromPdfForm(config, pdfFormControl, (SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId(), true));
      // For PDF forms, the item to update comes from the PDF value, not from the form, which
      // changes which branch below is taken.
      datasourceItem = ((SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId())).getDataSourceItem();
    } else if (control instanceof ListInputAddEditForm && ((ListInputAddEditForm) control).getListInputControl() instanceof AddressInput)
    {
      // for address input submit with users address ids
      valuesMap = DataSourceUtils.getDatasourceValuesWithUserId(config, dataSourceId, sValues);

    } else
    {
      valuesMap = DataSourceUtils.getDatasourceValues(config, dataSourceId, sValues);
    }

    // Relation values are applied after extraction, so they replace any form-derived value with
    // the same field id.
    if (childIdFieldValues != null)
    {
      valuesMap.putAll(childIdFieldValues);
    }
    if (relatedFieldId != null && relatedFieldValue != null)
    {
      valuesMap.put(relatedFieldId, relatedFieldValue);
    }

    // Each relationship in which this data source is the parent needs a value in its parent id
    // field so that child records can point at it. A blank one is resolved through the form, the
    // item, the relation values and finally the guid.
    List<Relationship> relations = RelationshipUtils.getChildRelationships(dataSource);
    // One guid per call, so every blank parent id field of this record falls back to the same
    // value.
    String relationParamValue = Utils.guid();
    for (Relationship relation : relations)
    {
      String parentIdField = relation.getParentIdField();
      int childDataSourceId = relation.getChildDataSourceId();
      DataSource childDataSource = config.getDataSourceById(childDataSourceId);
      if (childDataSource != null)
      {
        String idFieldValue = valuesMap.get(parentIdField);
        if (StringUtils.isBlank(idFieldValue))
        {
          String value = getFieldValueForChildDatasourceRelation(childDataSourceId, parentIdField, form, relationParamValue, childIdFieldValues);
          valuesMap.put(parentIdField, value);
        }
      } else
      {
        Timber.e("Related datasource isn't exists: DS=" + dataSourceId + " Related DS=" + childDataSourceId);
      }
    }

    DataSourceAddResult addResult;
    boolean isAggregateAll = action != null ? action.isAggregateAllFunction() : false;
    // Update in place only when the item belongs to this data source, is not empty, has a
    // non-blank primary key, and the submission type is unset or UPDATE.
    if (datasourceItem != null
        && !datasourceItem.isEmpty()
        && datasourceItem.getDataSourceId() == dataSourceId
        && StringUtils.isNotBlank(datasourceItem.getPrimaryKey())
        && (submissionType == null || submissionType == DataSourceEnums.SubmissionType.UPDATE))
    {
      addResult = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(),
                                                         datasourceItem.getPrimaryKey(),
                                                         valuesMap);

      if (addResult.isSuccess())
      {
        // Keeps the in-memory item in step with what was written, so later relation lookups read
        // the new values.
        for (Map.Entry<String, String> nextEntry : valuesMap.entrySet())
        {
          DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, nextEntry.getKey(), nextEntry.getValue());
        }
      }
    } else if (datasourceItem != null
               && datasourceItem.isEmpty()
               && isAggregateAll
               && datasourceItem.getDataSourceId() == dataSourceId
               && (submissionType == null || submissionType == DataSourceEnums.SubmissionType.UPDATE))
    {
      // Aggregate-all path for an empty item: the control must be a UniversalForm here, and the
      // update is driven by the form rather than by a primary key. The form's item is left
      // unchanged.
      UniversalForm uniFormAggr = (UniversalForm) control;
      addResult = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(), uniFormAggr,  valuesMap);
      if (addResult.isSuccess())
      {
        Timber.d("Aggregate all update success");
      } else
      {
        Timber.d("Aggregate all update failed");
      }
    } else
    {
      // The item is cleared first, so a failed add leaves the form with no item. On success a new
      // item is built from the written values and keeps the earlier parent item.
      form.setDatasourceItem(null);
      addResult = DataSourceManager.getInstance().add(dataSource.getId(), valuesMap);

      if (addResult.isSuccess())
      {

        datasourceItem = new DatasourceItem();
        for (Map.Entry<String, String> nextEntry : valuesMap.entrySet())
        {
          DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, nextEntry.getKey(), nextEntry.getValue());
        }
        datasourceItem.setDataSourceId(dataSource.getId());
        datasourceItem.setParentItem(parentDatasourceItem);

        form.setDatasourceItem(datasourceItem);
      }

    }

    Timber.d(addResult.toString());


    // Child submissions pass a null action, so nested children are always submitted once their own
    // record succeeds.
    if (addResult.isSuccess() && (action == null || action.shouldSubmitToChildDataSources()))
    {
      // Rows are grouped by child data source id, so several controls that target one data source
      // are submitted together. Table-input groups are cleared and re-added; table-selection
      // groups are only added.
      Map<Integer, List<SFormValue>> tableInputChildValues = new HashMap<>();
      Map<Integer, List<SFormValue>> tableSelectChildValues = new HashMap<>();

      for (SValue sValue : sValues)
      {
        if (sValue instanceof STableSelectionValue)
        {
          // Table-selection rows go to the control's submit data source id, while table-input rows
          // go to the control's own data source id.
          TableSelectionControl tableSelectionControl = (TableSelectionControl) config.getControlById(sValue.getControlId());
          int childDatasourceId = tableSelectionControl.getSubmitDataSourceId();
          STableSelectionValue tableSelectionValue = (STableSelectionValue) sValue;
          List<SFormValue> childFormValues = tableSelectChildValues.get(childDatasourceId);
          if (childFormValues == null)
          {
            childFormValues = new ArrayList<>();
            tableSelectChildValues.put(childDatasourceId, childFormValues);
          }
          childFormValues.addAll(tableSelectionValue.getRows());
        } else if (sValue instanceof STableInputValue)
        {
          AbstractTableInput tableInputControl = (AbstractTableInput) config.getControlById(sValue.getControlId());
          STableInputValue tableInputValue = (STableInputValue) sValue;
          int childDatasourceId = tableInputControl.getDataSourceId();
          List<SFormValue> childFormValues = tableInputChildValues.get(childDatasourceId);
          if (childFormValues == null)
          {
            childFormValues = new ArrayList<>();
            tableInputChildValues.put(childDatasourceId, childFormValues);
          }
          childFormValues.addAll(tableInputValue.getRows());
        }
      }


      // All table-input groups are handled before any table-selection group. Order within each
      // group follows HashMap iteration and is unspecified.
      for (Integer childDatasourceId : tableInputChildValues.keySet())
      {
        List<SFormValue> sFormValues = tableInputChildValues.get(childDatasourceId);
        // valuesMap is passed so the children read the parent id values stored above, including
        // any guid fallback.
        sendToChildDatasource(dataSource.getId(), valuesMap, childDatasourceId, sFormValues, true, form.getMode());
      }

      for (Integer childDatasourceId : tableSelectChildValues.keySet())
      {
        List<SFormValue> sFormValues = tableSelectChildValues.get(childDatasourceId);
        sendToChildDatasource(dataSource.getId(), valuesMap, childDatasourceId, sFormValues, false, form.getMode());
      }
    } else
    {
      Timber.e("Can`t add record to datasource: " + dataSourceId + " " + valuesMap.toString());
    }

    // Reflects only this record's write. Child results are not inspected, and only exceptions from
    // them propagate.
    actionResult.setSuccess(addResult.isSuccess());
    return actionResult;
  }

  /*
   Submits child rows linked to the parent record through their common relationship
   */
  private void sendToChildDatasource(int parentDatasourceId,
                                     Map<String, String> parentDataSourceValues,
                                     int childDataSourceId,
                                     Collection<SFormValue> sChildFormValues,
                                     boolean needRemove, int mode)
      throws Exception
  {

    DataSource childDatasource = config.getDataSourceById(childDataSourceId);
    DataSource parentDatasource = config.getDataSourceById(parentDatasourceId);
    // With no common relationship, nothing is removed or submitted.
    Relationship relation = RelationshipUtils.getCommonRelationship(childDatasource, parentDatasource);
    if (relation != null)
    {
      String parentIdFieldValue = parentDataSourceValues.get(relation.getParentIdField());
      if (needRemove)
      {
        // Existing children are deleted before the rows are re-added, so each submission replaces
        // the whole child set.
        removeChildren(relation, parentIdFieldValue, sChildFormValues);
      }
      for (SFormValue sChildFormValue : sChildFormValues)
      {
        Map<String, String> oldValues = null;
        // In mode 2 for table-input rows, visible fields the row no longer supplies are carried
        // over from the row's previous item into the new record.
        if (needRemove && 2 == mode)
        {
          oldValues = getOldChildValues(sChildFormValue.getDatasourceItem(), sChildFormValue.getValues());
        }

        // A fresh empty item, together with a null action, means sendToDatasource always takes the
        // add branch for each child row, neither update branch.
        DatasourceItem datasourceItem = DatasourceItem.createEmpty();
        sChildFormValue.setDatasourceItem(datasourceItem);
        // oldValues travel as childIdFieldValues, so sendToDatasource merges them into the row's
        // values map.
        callSubmit(relation, childDatasource, sChildFormValue, parentIdFieldValue, oldValues, null);
      }
    }
  }

  /**
   * Returns null when the item is null or empty. Otherwise it returns the item's raw values for
   * fields that exist, are not hidden, and are not supplied by the new form values. For example,
   * raw {a:1, b:2} with new values containing only a gives {b:2} when b is visible.
   */
  private Map<String, String> getOldChildValues(DatasourceItem datasourceItem, List<SValue> sValues)
  {
    Map<String, String> oldValues = null;
    if (datasourceItem != null && !datasourceItem.isEmpty())
    {
      oldValues = new HashMap<>();
      Map<String, String> newValues = DataSourceUtils.getDatasourceValues(config, datasourceItem.getDataSourceId(), sValues);
      DataSource childDS = config.getDataSourceById(datasourceItem.getDataSourceId());
      for (Map.Entry<String, String> nextEntry : datasourceItem.getRawValues().entrySet())
      {
        String key = nextEntry.getKey();
        DataField field = childDS.getFieldById(key);
        if (field != null && !field.isHidden() && !newValues.containsKey(key))
        {
          oldValues.put(key, nextEntry.getValue());
        }
      }
    }
    return oldValues;
  }

  /**
   * For ONE_TO_ONE and ONE_TO_MANY, it removes every child whose child id field equals the
   * parent's value. For MANY_TO_MANY, it removes the parent's junction rows and then the child
   * records whose ids appear in the submitted rows' items. Exceptions are logged and swallowed, so
   * submission continues.
   */
  private void removeChildren(Relationship relation, String parentIdFieldValue, Collection<SFormValue> sValues)
  {
    try
    {
      String childIdField = relation.getChildIdField();
      int childDataSourceId = relation.getChildDataSourceId();
      switch (relation.getType())
      {
        case ONE_TO_ONE:
        case ONE_TO_MANY:
        {
          DataSourceManager.getInstance().removeAll(childDataSourceId, childIdField, parentIdFieldValue);
          break;
        }
        case MANY_TO_MANY:
        {
          int junctionTableId = relation.getJunctionTableId();
          // The junction column names match the ones callSubmit writes: currentId holds the parent
          // value and relatedId holds the child value.
          DataSourceManager.getInstance().removeAll(junctionTableId, "currentId", parentIdFieldValue);

          List<String> childIdFieldValues = new ArrayList<>();
          for (SFormValue formValue : sValues)
          {
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            if (datasourceItem != null)
            {
              childIdFieldValues.add(datasourceItem.getRawValues().get(childIdField));
            }
          }

          RemoveDataQuery removeDataQuery = RemoveDataQuery.createForValues(childDataSourceId, childIdField, childIdFieldValues);
          DataSourceManager.getInstance().removeSync(removeDataQuery);
          break;
        }
      }
    }
    catch (Exception e)
    {
      Timber.e(e);
    }
  }

  /**
   * The parent id value comes from the task's own form's parent item, not from the row being
   * submitted, and falls back to a fresh guid.
   */
  private ActionResult callSubmit(Relationship relation, DataSource datasource, SFormValue datasourceValues, FormAction action)
      throws Exception
  {
    return callSubmit(relation, datasource, datasourceValues, getFieldValueForParentDatasourceRelation(relation.getParentIdField(), getFormValue(), Utils.guid()), null, action);
  }

  /**
   * ONE_TO_ONE and ONE_TO_MANY write the child with its child id field set to the parent value.
   * MANY_TO_MANY resolves the child's own id value, adds a junction row linking parent and child,
   * and only then writes the child. The result stays null when the junction add fails; a null that
   * reaches run is turned into a failed result by its generic catch.
   */
  private ActionResult callSubmit(Relationship relation, DataSource datasource, SFormValue datasourceValues, String parentIdFieldValue, Map<String, String> childIdFieldValues, FormAction action)
      throws Exception
  {
    ActionResult result = null;
    switch (relation.getType())
    {
      case ONE_TO_ONE:
      {
        String childIdField = relation.getChildIdField();
        result = sendToDatasource(datasource.getId(), datasourceValues, childIdField, parentIdFieldValue, childIdFieldValues, action);
        break;
      }
      case ONE_TO_MANY:
      {
        String childIdField = relation.getChildIdField();
        result = sendToDatasource(datasource.getId(), datasourceValues, childIdField, parentIdFieldValue, childIdFieldValues, action);
        break;
      }
      case MANY_TO_MANY:
      {
        int junctionTableId = relation.getJunctionTableId();
        String childIdField = relation.getChildIdField();
        // Falls back to a new guid when neither the form, its item nor the relation values supply
        // the child id.
        String childIdFieldValue = getFieldValueForChildDatasourceRelation(relation.getChildDataSourceId(), childIdField, datasourceValues, Utils.guid(), childIdFieldValues);

        Map<String, String> junctionTableItem = new HashMap<>();
        junctionTableItem.put("currentId", parentIdFieldValue);
        junctionTableItem.put("relatedId", childIdFieldValue);

        DataSourceAddResult addResult = DataSourceManager.getInstance().add(junctionTableId, junctionTableItem);

        if (addResult.isSuccess())
        {
          result = sendToDatasource(datasource.getId(), datasourceValues, childIdField, childIdFieldValue, childIdFieldValues, action);
        } else
        {
          Timber.e("Can`t add record to junction table: " + junctionTableId);
        }
        break;
      }
    }
    return result;
  }

  /**
   * Writes go through DataSourceManager rather than a direct request, and this task declares it
   * may run offline.
   */
  @Override public boolean canRunOffline()
  {
    return true;
  }

  /**
   * @param parentIdField field id for binding
   * @param form          form whose parent datasource item is searched
   * @param defaultValue  value for use when no value is found
   * @return field value for binding
   */
  private String getFieldValueForParentDatasourceRelation(String parentIdField, SFormValue form, String defaultValue)
  {
    // Only the parent item's values are searched; otherwise the default is used. The where
    // variable only labels the source in the debug log.
    String value = null;
    String where = null;
    DatasourceItem item = form.getDatasourceItem();

    // first check value from datasource item
    if (item != null && form.getDatasourceItem().getParentItem() != null)
    {
      value = findValue(form.getDatasourceItem().getParentItem(), parentIdField);
      where = "Data source";
    }

    if (value == null)
    {
      value = defaultValue;
      where = "Guid";
    }
    Timber.d("Relation: " + where + " : " + parentIdField + " : " + value);
    return value;
  }

  /**
   * @param parentIdField     parent form field id for binding
   * @param form              parent form
   * @param defaultValue      value for use when parent form field is empty
   * @return parent field value for binding
   */
  private String getFieldValueForChildDatasourceRelation(int childDataSourceId, String parentIdField, SFormValue form, String defaultValue, Map<String,
      String> childIdFieldValues)
  {
    // Lookup order is: a form control mapped to the field for the child data source, then the
    // form's datasource item, then the relation values map, and finally the default. A blank value
    // at any step counts as missing, so an empty form field still falls through to the guid.
    String value = null;
    String where = null;
    // first check value from form. Find by field id
    value = findValue(childDataSourceId, form, parentIdField);
    if (StringUtils.isBlank(value))
    {
      // now check field value from datsource item
      value = findValue(form.getDatasourceItem(), parentIdField);
      where = "Data source item";
    } else
    {
      where = "Form value";
    }

    if (StringUtils.isBlank(value))
    {
      // now check field value from relation parents
      value = findValue(childIdFieldValues, parentIdField);
      where = "Relation";
    }

    if (StringUtils.isBlank(value))
    {
      value = defaultValue;
      where = "Guid";
    }
    Timber.d("Relation: " + where + " : " + parentIdField + " : " + value);
    return value;
  }


  /**
   * Returns the string form of the first value whose control has a FieldId resolving to
   * parentIdField for the given data source. A control whose FieldId is null is logged and
   * skipped.
   */
  private String findValue(int dataSourceId, SFormValue form, String parentIdField)
  {
    List<SValue> values = form.getValues();
    for (SValue sValue : values)
    {
      String controlId = sValue.getControlId();
      Control control = config.getControlById(controlId);
      if (control instanceof HasFieldId)
      {
        FieldId field = ((HasFieldId) control).getFieldId();
        if (field != null)
        {
          String idFieldId = field.getId(dataSourceId);
          if (StringUtils.equals(idFieldId, parentIdField))
          {
            return sValue.toString();
          }
        } else
        {
          Timber.e("Field is NULL for control:" + controlId + " parentFieldId:" + parentIdField + " datasource:" + dataSourceId);
        }
      }
    }
    return null;
  }

  /**
   * Null for a null or empty map or an absent key; a key mapped to null also yields null.
   */
  private String findValue(Map<String, String> valuesMap, String parentIdField)
  {
    if (valuesMap != null && !valuesMap.isEmpty() && valuesMap.containsKey(parentIdField))
    {
      return valuesMap.get(parentIdField);
    }
    return null;
  }

  /**
   * Reads the item's typed values and returns the matching value's toString, or null when the item
   * is null or lacks the field.
   */
  private String findValue(DatasourceItem datasourceItem, String parentIdField)
  {
    if (datasourceItem != null)
    {
      Map<String, SValue> values = datasourceItem.getValues();
      if (values.containsKey(parentIdField))
      {
        return values.get(parentIdField).toString();
      }
    }
    return null;
  }


}
