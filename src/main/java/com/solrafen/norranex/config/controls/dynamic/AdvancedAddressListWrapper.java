/*
 * Shows an address list as a full-screen form titled like the list; each config lookup runs the
 * list's own getControl first and then returns the wrapper.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.UniversalFormControl;

/**
 * The full-screen form an address input opens to pick a saved address: it holds the address list
 * alone. The list builds its cells and its add and edit forms on the first lookup.
 */
public class AdvancedAddressListWrapper extends UniversalFormControl implements DynamicControl {

    private transient AdvancedAddressList list;

    public AdvancedAddressListWrapper() {
    }

    public AdvancedAddressListWrapper(AdvancedAddressList list) {
        this.list = list;
        setControlType(ControlType.FULL_SCREEN);
        // The list keeps the address input's id, so the form needs one of its own.
        setControlId(list.getControlId() + "_address_list");
        setTitle(list.getTitle());
        setControl(list);
    }

    @Override
    public Control getControl(Config config) {
        // The list's return value is ignored; the call is made only for its effect on the list,
        // and it needs the list set by the second constructor.
        list.getControl(config);
        return this;
    }
}
