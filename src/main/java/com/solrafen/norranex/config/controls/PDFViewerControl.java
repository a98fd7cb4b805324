/*
 * Button control that holds a URL and a field id for the document to show, plus an icon2 value
 * that has a setter but no getter. The button constructor hands an existing button to the
 * superclass.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class PDFViewerControl extends NorranexButton implements HasFieldId {
	/**
	 * The URL starts empty and the field id starts as FieldId.EMPTY until their setters run.
	 */
	private String url = "";
	private FieldId fieldId = FieldId.EMPTY;
	private  String icon2 = "";

	public PDFViewerControl() {
	}

	public PDFViewerControl(NorranexButton button) {
		super(button);
	}

	public PDFViewerControl(String controlId) {
		setControlId(controlId);
	}


	@Override
	public FieldId getFieldId() {
		return fieldId;
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setIcon2(String icon2){
	    this.icon2 = icon2;
    }
}
