package com.solrafen.norranex.config.controls;

/**
 * List-backed input that records which child control holds the selected value; the id is empty
 * until set.
 */
public abstract class AbstractListInput extends AbstractItemsSetInput {

	//id of control in list where user can select value
	private String listControlId = "";

	public AbstractListInput() {
		super();
	}

	public AbstractListInput(Control button) {
		super(button);
	}

	public void setListControlId(String listControlId) {
		this.listControlId = listControlId;
	}

	public String getListControlId() {
		return listControlId;
	}
}
