/*
 * Extends the base result with the list of primary keys a remove touched; the list is kept as
 * given and is null until it is set.
 */
package com.solrafen.norranex.database.query;

import java.util.List;

/**
 * Carries the primary keys of the removed rows.
 */
public class DataSourceRemoveResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 2290563740893619447L;

    private List<String> affectedPrimaryKeys;

    public List<String> getAffectedPrimaryKeys() {
        return affectedPrimaryKeys;
    }

    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        this.affectedPrimaryKeys = affectedPrimaryKeys;
    }
}
