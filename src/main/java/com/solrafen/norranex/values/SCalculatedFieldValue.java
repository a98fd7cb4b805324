/*
 * Value for a calculated field that can carry an associated datasource item, passed on to clones.
 */
package com.solrafen.norranex.values;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solrafen.norranex.database.DatasourceItem;

public class SCalculatedFieldValue extends SValue{
	
	private static final long serialVersionUID = -21390873180320273L;
	
	/**
	 * Excluded from Jackson serialization, so the item is neither written nor read with the JSON
	 * form of this value.
	 */
	@JsonIgnore
	private DatasourceItem datasourceItem;
	
	public DatasourceItem getDatasourceItem() {
		return datasourceItem;
	}

	public void setDatasourceItem(DatasourceItem datasourceItem) {
		this.datasourceItem = datasourceItem;
	}
	
	@Override
	public SCalculatedFieldValue clone(String controlId){
		SCalculatedFieldValue cloned = new SCalculatedFieldValue();
		copyTo(cloned);
		cloned.setControlId(controlId);
		return cloned;
	}

	protected final void copyTo(SCalculatedFieldValue clone) {
		super.copyTo(clone);
		clone.datasourceItem = this.datasourceItem;
	}

}
