/*
 * Holds the settings of an RSS reader button: a tab id and type, a fixed URL, and a URL field id.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class RSSReaderButton extends NorranexButton {

	/**
	 * Every string starts empty and the URL field id starts as FieldId.EMPTY, so none of them is
	 * null unless a setter passes null.
	 */
	private String tabId = "";
	private String tabType = "";
	private String url = "";
    private FieldId urlFieldId = FieldId.EMPTY;

	public RSSReaderButton() {}

	public RSSReaderButton(String id) {
        setControlId(id);
	}

	public void setTabId(String value) {
		this.tabId = value;
	}

	public void setTabType(String value) {
		this.tabType = value;
	}

	public void setUrl(String value) {
		this.url = value;
	}

	public String getUrl() {
		return url;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

}
