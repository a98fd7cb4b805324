/*
 * Inheriting from DataSourceAddResult lets an update result stand wherever an add result is
 * expected, with the primary key accessors, plus its own list of updated keys.
 */
package com.solrafen.norranex.database.query;

import java.util.List;

/**
 * Carries the primary keys of the updated rows. It extends the add result because a form submit
 * handles "add or update" through one result variable.
 */
public class DataSourceUpdateResult extends DataSourceAddResult {

    private static final long serialVersionUID = -5160739127402694118L;

    private List<String> affectedPrimaryKeys;

    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        this.affectedPrimaryKeys = affectedPrimaryKeys;
    }
}
