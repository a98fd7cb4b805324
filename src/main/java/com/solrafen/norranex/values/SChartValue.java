/*
 * Chart control value that reuses SImageValue state, adding only a typed clone that takes a new
 * control id and an empty-value factory.
 */
package com.solrafen.norranex.values;

public class SChartValue extends SImageValue {
	
	private static final long serialVersionUID = -497216089074816920L;

	public SChartValue() {

	}
	
	public SChartValue(String controlId) {
		super(controlId);
	}

	@Override
	public SChartValue clone(String controlId){
		SChartValue clone = new SChartValue();
		copyTo(clone);
		clone.setControlId(controlId);
		return clone;
	}
	
	public static SChartValue createEmpty(){
		SChartValue value = new SChartValue();
		value.setEmpty(true);
		return value;
	}
	
}
