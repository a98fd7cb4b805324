/*
 * Value holding a single business object, with typed cloning.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.config.controls.Business;

public class SBusinessValue extends SValue {
    private static final long serialVersionUID = 5881014505558396844L;
    
    protected final void copyTo(SBusinessValue clone){
        super.copyTo(clone);
        // The clone shares the same Business instance rather than a copy of it.
        clone.business = business;
    }
    
    @Override
    public SBusinessValue clone(String controlId){
        SBusinessValue clone = new SBusinessValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
    
    /**
     * Stays null until setBusiness is called.
     */
    private Business business;

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

}
