/*
 * Presents a list of addresses. When a row is clicked, it runs the base click handling and then
 * reads the item's raw Line1, Line2, City, State, Country and Zip values. It wraps them in an
 * address value under this control's id, puts that inside a form value and hands it to the form
 * manager to pop the current form.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SFormValue;

public class AddressListPresenter extends AdvancedListPresenterImpl {
    public AddressListPresenter(AdvancedControl control, DatasourceItem parentDatasourceItem, DataSourceDataProvider dataProvider, DataLoader dataLoader, NewNorranexRequestor requestor, DataSourceInteractor dataSourceInteractor, AdvancedControlView view) {
        super(control, parentDatasourceItem, dataProvider, dataLoader, requestor, dataSourceInteractor, view);
    }

    @Override
    public void onItemClick(int position) {
        // The base handling runs first, so the detail load for the clicked item is still started
        // before the address is returned.
        super.onItemClick(position);
        DatasourceItem datasourceItem = getDataProvider().getItem(position);
        String id = getControl().getControlId();
        SAddressInputValue addressInputValue = new SAddressInputValue(id);
        SAddressInputValue.Address address = new SAddressInputValue.Address();
        // Each raw value is cast to String. A missing key gives null for that line, and a value of
        // another type throws ClassCastException.
        address.setline1((String) datasourceItem.getRawValues().get("Line1"))
                .setline2((String) datasourceItem.getRawValues().get("Line2"))
                .setCity((String) datasourceItem.getRawValues().get("City"))
                .setState((String) datasourceItem.getRawValues().get("State"))
                .setCountry((String) datasourceItem.getRawValues().get("Country"))
                .setZip((String) datasourceItem.getRawValues().get("Zip"));
        addressInputValue.setAddress(address);
        // The form value uses the same control id as the address value it wraps; this pair is what
        // popForm receives, with true as its flag.
        SFormValue formValue = new SFormValue(id);
        formValue.addControlValue(addressInputValue);
        NorranexApplication.getFormManager().popForm(formValue, true);
    }
}
