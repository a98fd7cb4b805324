/*
 * Wraps an ArrayList of form actions so the whole list is serialized as one value.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.config.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The form actions of a queued submission; stored as one serialized column of its task record.
 */
public class Actions implements Serializable {

    private static final long serialVersionUID = 3349160931458207170L;

    private ArrayList<FormAction> list = new ArrayList<>();

    /**
     * Returns the stored list itself, so callers add to it directly.
     */
    public List<FormAction> getList() {
        return list;
    }
}
