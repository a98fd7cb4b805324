/*
 * Presenter for an address list input: it keeps a copy of the selected address value, shows its
 * text in the view, and on click opens the address list form for a result.
 */
package com.solrafen.norranex.ui.view;

import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SFormValue;

public class AddressInputPresenter extends BaseListPresenter<SAddressInputValue> {

    private SAddressInputView view;
    private SAddressInputValue value;

    public AddressInputPresenter(AbstractListInput control) {
        super(control);
    }

    public void setView(SAddressInputView view) {
        this.view = view;
    }

    public void listInputClick() {
        showList();
    }

    public void setValue(SAddressInputValue value) {
        // Stores a clone bound to this control's id. The view text comes from the argument, and
        // setView must be called first or the view is null here.
        this.value = value.clone(controlId);
        this.view.setText(value.getTextValue());
    }

    public SAddressInputValue getValue() {
        return value;
    }

    private void showList() {
        SFormValue form = new SFormValue(listControlId);
        Bundle args = new Bundle();
        // Passes this control's id as "table_id" along with the SELECT_ADDRESS_FROM_LIST action to
        // the form manager.
        args.putString("table_id", controlId);
        NorranexApplication.getFormManager().pushFormForResult(form, NavigationAction.SELECT_ADDRESS_FROM_LIST, args);
    }

}
