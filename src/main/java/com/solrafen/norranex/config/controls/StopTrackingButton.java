/*
 * A button subclass that reads a submit-form flag and a display mode for unavailable actions from
 * its JSON, and holds a data source id that is assigned through its setter.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public class StopTrackingButton extends NorranexButton {

	private String viewingMode;
	
	private int datasourceId;
	
	private boolean needSubmitForm = false;

	public StopTrackingButton(){
		super();
	}
	
	public StopTrackingButton(NorranexButton button) {
		super(button);
	}

	public void fromJson(JsonObject jsonButton, Config config) {
		if (jsonButton.has("submitForm")) {
			// Only the integer 1 means true; when the key is absent the flag keeps its previous
			// value, false on a new instance.
			needSubmitForm = (jsonButton.get("submitForm").getAsInt() == 1);
        }
		if(jsonButton.has("unavailableActionView")){
			String tempMode = jsonButton.get("unavailableActionView").getAsString(); 
			// Matching is case-sensitive, so "disabled" or any other value, as well as a missing
			// key, yields "notUse"; viewingMode stays null until fromJson runs.
			switch(tempMode){
				case "Disabled":
					viewingMode = "Disabled";
					break;
				case "Hidden": 
					viewingMode = "Hidden";
					break;
				default:
					viewingMode = "notUse";
			}
		}
		else{
			viewingMode = "notUse";
		}
	}
	public String getViewingMode() {
		return viewingMode;
	}

	public boolean isNeedSubmitForm() {
		return needSubmitForm;
	}

	public int getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(int datasourceId) {
		this.datasourceId = datasourceId;
	}

}
