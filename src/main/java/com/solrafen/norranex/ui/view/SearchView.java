/*
 * Shows a search box and a results list for one search control, and pushes a new form when a
 * result is picked. The control's configuration is looked up by controlId each time it is needed,
 * so the id must be set before setValue or any click. Searches run through the injected requestor.
 * "business" searches send the raw text. Other types add a site restriction taken from the config.
 * Results arrive as Business objects; renderView binds them to the list, and onItemClick reads
 * them back by position.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SWebViewValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, SView<SValue> {

    private SystemButton btnSearch;
    private EditText txtSearch;
    private ListView listView;
    private String controlId;
    private NewNorranexRequestor requestor;
    private SValue value;


    public SearchView(Context context) {
        super(context);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.search_tab_layout, this, true);

        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        btnSearch = findViewById(R.id.btn_search);
        txtSearch = findViewById(R.id.txt_search);
        txtSearch.setTypeface(StylingUtils.getAppTypeFace());
        txtSearch.setBackgroundResource(R.drawable.input_background);
        btnSearch.setOnClickListener(this);

        localize(this);
    }

    /**
     * Builds the view in the order the rest of the class depends on: the requestor and control id
     * are set before any value arrives.
     */
    public static SView createView(Context context, SearchButton searchButton, NewNorranexRequestor requestor) {
        SearchView searchView = new SearchView(context);
        searchView.setRequestor(requestor);
        searchView.setControlId(searchButton.getControlId());

        // The search panel is hidden only when all three settings match exactly, case-sensitive:
        // no online switch, no search bar, and business search type. Any other mix leaves it
        // visible.
        if (searchButton.getShowOnlineSwitch().equals("No") && searchButton.getShowSearchBar().equals("No") && searchButton.getSearchType().equals("business")) {
            RelativeLayout layout = searchView.findViewById(R.id.search_tab_panel_layout);
            layout.setVisibility(GONE);
        }
        return searchView;
    }

    private void localize(View searchLayout) {
        ViewUtils.localizeView(searchLayout, R.id.btn_search, "searchButton");
    }


    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    /**
     * Stores the value, then fills the text box and searches at once if the box ends up non-blank.
     * This needs controlId to be set already. It also needs a non-null value whenever the config
     * has no forced match.
     */
    @Override
    public void setValue(SValue value) {
        this.value = value;
        SearchButton searchBtn = (SearchButton) NorranexApplication.getConfig().getControlById(controlId);

        // A non-empty forceResultMatch from the config overrides the incoming value's text.
        if (StringUtils.isNotEmpty(searchBtn.getForceResultMatch())) {
            txtSearch.setText(searchBtn.getForceResultMatch());
        } else {
            txtSearch.setText(value.getTextValue());
        }

        if (StringUtils.isNotBlank(txtSearch.getText())) {
            // onClick does not use its view argument, so passing this simply starts the same
            // search the button would.
            onClick(this);
        }

    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }


    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public boolean isViewEnabled() {
        return isEnabled();
    }

    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The new form takes the stored value's control id. It contains a single child value:
        // "nearby-item" holding the whole Business for business searches, or "web-item" holding
        // only the result's URL otherwise.
        SFormValue searchValue = new SFormValue(getValue().getControlId());
        SearchButton searchBtn = (SearchButton) NorranexApplication.getConfig().getControlById(getControlId());
        // The list adapter is always the NearbyListArrayAdapter set in renderView, so the item at
        // this position is a Business.
        Business business = (Business) listView.getAdapter().getItem(position);
        if ("business".equals(searchBtn.getSearchType())) {
            SBusinessValue businessValue = new SBusinessValue();
            businessValue.setControlId("nearby-item");
            businessValue.setBusiness(business);
            searchValue.addControlValue(businessValue);
        } else {
            SWebViewValue webViewValue = new SWebViewValue();
            webViewValue.setControlId("web-item");
            webViewValue.setUrl(business.getUrl());
            searchValue.addControlValue(webViewValue);
        }
        NorranexApplication.getFormManager().pushForm(searchValue);

    }

    @Override
    public void onClick(View view) {
        SearchButton searchBtn = (SearchButton) NorranexApplication.getConfig().getControlById(getControlId());

        // Copies the box text into the shared value before searching. A value must have been set,
        // or this line throws.
        value.setTextValue(txtSearch.getText().toString());
        BaseAsyncHandler<List<Business>> handler = new BaseAsyncHandler<List<Business>>() {
            @Override
            public void onSuccess(List<Business> object) {
                renderView(object);
            }
        };
        if ("business".equals(searchBtn.getSearchType())) {

            // Business searches are sent even when the text is blank.
            requestor.getBusinessesListFromGoogle(value.getTextValue(), handler);
        } else {
            if (StringUtils.isNotBlank(value.getTextValue())) {
                // For site searches the query is the text plus a site restriction. For example,
                // "pump" becomes "pump site:" followed by the configured website URL. Blank text
                // sends no request.
                String url = value.getTextValue() + " site:" + searchBtn.getWebsiteUrl();
                requestor.getSiteFromGoogle(url, handler);
            }
        }


    }

    private void renderView(List<Business> businesses) {
        SearchButton searchBtn = (SearchButton) NorranexApplication.getConfig().getControlById(getControlId());
        // Builds a toast such as "3 business loaded" or "3 items loaded", depending on the search
        // type.
        StringBuilder sb = new StringBuilder();
        sb.append(businesses.size());
        sb.append(("business".equals(searchBtn.getSearchType()) ? " business " : " items "));
        sb.append("loaded");
        Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_LONG).show();
        // Each result set gets a new adapter, which replaces the previous list contents.
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), businesses);
        listView.setAdapter(adapter);
    }
}
