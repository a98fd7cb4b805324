/*
 * Audio control value that keeps SFileValue's state unchanged and only adds a typed clone and an
 * empty-value factory.
 */
package com.solrafen.norranex.values;

public class SAudioValue extends SFileValue {
	
	private static final long serialVersionUID = 1828326222410742744L;

	protected final void copyTo(SAudioValue clone) {
		super.copyTo(clone);
	}
	
	public static SAudioValue createEmpty(){
		SAudioValue value = new SAudioValue();
		value.setEmpty(true);
		return value;
	}
	
	public SAudioValue() {

	}
	
	public SAudioValue(String controlId) {
        super(controlId);
    }

    @Override
    public SAudioValue clone(String controlId){
		SAudioValue clone = new SAudioValue();
		copyTo(clone);
		clone.setControlId(controlId);
		return clone;
	}
	
}
