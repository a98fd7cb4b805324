/*
 * Button control that carries a data source name, a tab id and a tab type. Each is an empty string
 * until its setter runs, and the class offers setters but no getters for them.
 */
package com.solrafen.norranex.config.controls;

public class NearbyButton extends NorranexButton {
    private String dataSource = "";
    private String tabId = "";
    private String tabType  = "";

    public NearbyButton(){}

    public NearbyButton(String controlId) {
        setControlId(controlId);
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setTabId(String tabId){
        this.tabId = tabId;
    }

    public void setTabType(String type){
        this.tabType = type;
    }
}
