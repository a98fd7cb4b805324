/*
 * Adds the new row's primary key, as a string, to the base result; serialization comes from the
 * base class, and this class has its own fixed serialVersionUID.
 */
package com.solrafen.norranex.database.query;

/**
 * Carries the primary key the new row got.
 */
public class DataSourceAddResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 7503286126938347106L;

    private String norranexPrimaryKey;

    public String getNorranexPrimaryKey() {
        return norranexPrimaryKey;
    }

    public void setNorranexPrimaryKey(String norranexPrimaryKey) {
        this.norranexPrimaryKey = norranexPrimaryKey;
    }
}
