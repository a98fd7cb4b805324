/*
 * Configures a list control used to select table rows, either as a single or multiple selection or
 * as a data mapping between data source fields and input fields. The static helpers find such a
 * control directly or as the wrapped child of another control. fromJson runs the superclass
 * parser, then reads the submit data source, the selection mode, checkbox position, the two
 * field-mapping arrays and several flags that it resets to false before each parse.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TableSelectionControl extends AdvancedListControl {

	/**
	 * Any mode string other than "Single" or "Multiple" maps to DATA_MAPPING.
	 */
	public static enum SelectionMode {
		SINGLE, MULTIPLE, DATA_MAPPING;
	}

	private int submitDataSourceId;
	// for data mapping
	private List<TableSelectionDataMapping> fields;
	private boolean allowCreateNewRows;
	private SelectionMode selectionMode;
	private boolean isRightCheckBox;
    private boolean selectAllOnLoad = false;
    private boolean disablePaging = false;

	/**
	 * True when the control is a TableSelectionControl itself or its getWrappedControl returns
	 * one; the control must be non-null.
	 */
	public static boolean isTableSelectionControl(Control control){
		return (control instanceof TableSelectionControl || control.getWrappedControl() instanceof TableSelectionControl);
	}
	
	/**
	 * Checks the control itself first and then its wrapped child, returning null when neither is a
	 * table selection.
	 */
	public static TableSelectionControl getTableSelectionControl(Control control){
		if(control instanceof TableSelectionControl){
			return (TableSelectionControl)control;
		}
		return getTableSelectionWrapperControl(control);
	}
	
	public static TableSelectionControl getTableSelectionWrapperControl(Control control){
		Control wrapped = control.getWrappedControl();
		if(wrapped instanceof TableSelectionControl){
			return (TableSelectionControl)wrapped;
		}
		return null;
	}

	public TableSelectionControl() {
	}

	public TableSelectionControl(Control button) {
		super(button);
	}

	@Override
	public void fromJson(JsonObject jsonControl, Config config, Gson gson) {
		super.fromJson(jsonControl, config, gson);
		JsonElement jsonSelectionType = jsonControl.get("tableSelectionType");
		if (jsonSelectionType != null) {
			if ("Invisible".equals(jsonSelectionType.getAsString())) {
				this.setControlType(ControlType.INVISIBLE);
			}
		}
		// When the key is absent, submitDataSourceId keeps its previous value, 0 on a new
		// instance.
		JsonElement jsonSubmitDS = jsonControl.get("submitDataSourceId");
		if (jsonSubmitDS != null) {
			String dsId = jsonSubmitDS.getAsString();
            if ("_nodata_".equals(dsId)) {
                submitDataSourceId = -248; // marker id for a table selection without an attached data source
            } else {
                submitDataSourceId = jsonSubmitDS.getAsInt();
            }
        }
		JsonElement jsonTableInput = jsonControl.get("tableInput");
		if (jsonTableInput != null) {
			this.setTableInputId(jsonTableInput.getAsString());
		}
		// The mode key is read unconditionally, so the JSON must contain it. Matching ignores
		// case: "multiple" gives MULTIPLE, while an unknown value such as "Mapping" gives
		// DATA_MAPPING.
		String mode = jsonControl.get("mode").getAsString();
		if ("Multiple".equalsIgnoreCase(mode)) {
			selectionMode = SelectionMode.MULTIPLE;
		} else if ("Single".equalsIgnoreCase(mode)) {
			selectionMode = SelectionMode.SINGLE;
		} else {
			selectionMode = SelectionMode.DATA_MAPPING;
		}

		JsonElement jsonPosition = jsonControl.get("checkBoxPosition");
		if (jsonPosition != null) {
			// Only "right" in any case sets the right position; when the key is absent the
			// previous value is kept.
			isRightCheckBox = "right".equalsIgnoreCase(jsonPosition.getAsString());
		}

		// The field list is rebuilt on every call from both arrays, with dataMapping entries first
		// and fieldsMapping entries after them.
		fields = new ArrayList<>();
		JsonArray jsonFields = jsonControl.getAsJsonArray("dataMapping");
		if (jsonFields != null) {
			for (JsonElement jsonField : jsonFields) {
				// A malformed entry, such as one missing dataSourceField, throws inside this
				// block, is logged and skipped while the remaining entries are still read.
				try {
					TableSelectionDataMapping field = new TableSelectionDataMapping();
					JsonObject jsonFieldObject = jsonField.getAsJsonObject();
					// Angle brackets are stripped from the id, so "<Amount>" is stored as
					// "Amount".
					field.setFieldId(jsonFieldObject.get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
					// FRAME keeps the input field id in "controlId", other types in "inputField"
                    switch (this.getControlType()) {
                        case FRAME:
                            JsonElement controlIdElem = jsonFieldObject.get("controlId");
                            if(controlIdElem != null) {
                                field.setInputFieldId(controlIdElem.getAsString().replace("<", "").replace(">", ""));
                            }
                            break;
                        default:
                            JsonElement inputFieldElem = jsonFieldObject.get("inputField");
                            if(inputFieldElem != null) {
                                field.setInputFieldId(inputFieldElem.getAsString().replace("<", "").replace(">", ""));
                            }
                    }

					JsonElement jsonNeedSubmit = jsonFieldObject.get("needSubmit");
					if (jsonNeedSubmit != null) {
						field.setSubmit(jsonNeedSubmit.getAsInt() == 1);
					}
					JsonElement jsonSubmitFieldId = jsonFieldObject.get("submitDataSourceField");
					if (jsonSubmitFieldId != null) {
						field.setSubmitFieldId(jsonSubmitFieldId.getAsString().replace("<", "").replace(">", ""));
					}
					fields.add(field);
				} catch (Exception e) {
					Timber.w(e.getMessage());
				}
			}
		}
		jsonFields = jsonControl.getAsJsonArray("fieldsMapping");
		if (jsonFields != null) {
			for (JsonElement jsonField: jsonFields) {
				try {
					TableSelectionDataMapping field = new TableSelectionDataMapping();
					JsonObject jsonFieldObject = jsonField.getAsJsonObject();
					field.setFieldId(jsonFieldObject.get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
					// Unlike dataMapping entries, inputField is required here and is stored
					// without stripping angle brackets.
					field.setInputFieldId(jsonFieldObject.get("inputField").getAsString());
					fields.add(field);
				} catch (Exception e) {
					Timber.w(e.getMessage());
				}
			}

        }
        // Reset before reading so a re-parse without the key yields false; only the value 1
        // enables it, so 2 gives false.
        allowCreateNewRows = false;
        if(jsonControl.has("allowCreateNewRows")) { 
        	JsonElement jsonAllowCreateNew = jsonControl.get("allowCreateNewRows");
        	allowCreateNewRows = jsonAllowCreateNew.getAsInt() == 1;
			Timber.d("allowCreateNewRows: " + jsonAllowCreateNew.getAsInt());
		}

        selectAllOnLoad = false;
        if(jsonControl.has("selectedByDefault")) {
			selectAllOnLoad = (jsonControl.get("selectedByDefault").getAsInt() == 1);
		}

        disablePaging = false;
        if(jsonControl.has("showAll")) {
			disablePaging = (jsonControl.get("showAll").getAsInt() == 1);
		}

        // A missing listTitle or initNavigationBarTitle clears the label or title to "".
        JsonElement jsonText = jsonControl.get("listTitle");
		setLabel(jsonText != null ? jsonText.getAsString() : "");
		
        jsonText = jsonControl.get("initNavigationBarTitle");
		setTitle(jsonText != null ? jsonText.getAsString() : "");
		JsonElement jsonName = jsonControl.get("name");
		// The name is overwritten only when the JSON provides one.
		if(jsonName != null) setName(jsonName.getAsString());
	}

	public SelectionMode getSelectionMode() {
		return selectionMode;
	}

	public List<TableSelectionDataMapping> getFields() {
		return fields;
	}

	public int getSubmitDataSourceId() {
		return submitDataSourceId;
	}

    public boolean isAllowCreateNewRows() {
        return allowCreateNewRows;
    }

    public boolean isSelectAllOnLoad() {
        return selectAllOnLoad;
    }

    public boolean isDisablePaging() {
        return disablePaging;
    }

    @Override
	public int getCheckboxPosition() {
		// 1 - right, 0 - left
		return isRightCheckBox ? 1 : 0;
	}

}
