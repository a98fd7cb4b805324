/*
 * The counts come back as one SparseIntArray keyed by data source id.
 */
package com.solrafen.norranex.database;

import android.util.SparseIntArray;

/**
 * Keeps the last known total row count per data source id.
 */
public interface DataSourceRowCountStorage {

    SparseIntArray datasourceTotalCount();
}
