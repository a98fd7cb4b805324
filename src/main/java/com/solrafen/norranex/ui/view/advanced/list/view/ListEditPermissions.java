/*
 * Decides whether the current user may edit or delete a list item. A general update or delete
 * permission allows it for any non-null item. Otherwise the owner rule allows it only when that
 * rule is enabled and the item's owner id equals the user id.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;

public class ListEditPermissions implements CellViewAdapter.EditPermissions {
    private final boolean isUserHasUpdatePermission;
    private final boolean isUserHasDeletePermission;
    private final boolean isAllowChangeToOwner;
    /**
     * The -1 initializer is always overwritten by the constructor.
     */
    private int userId = -1;

    public ListEditPermissions(boolean isUserHasUpdatePermission, boolean isUserHasDeletePermission, boolean isAllowChangeToOwner, int userId) {
        this.isUserHasUpdatePermission = isUserHasUpdatePermission;
        this.isUserHasDeletePermission = isUserHasDeletePermission;
        this.isAllowChangeToOwner = isAllowChangeToOwner;
        this.userId = userId;
    }

    @Override
    public boolean isAllowItemEdit(DatasourceItem item) {
        return item != null && (isUserHasUpdatePermission || isAllowChangeToOwner(item.getNorranexUserId()));
    }

    @Override
    public boolean isAllowItemDelete(DatasourceItem item) {
        return item != null && (isUserHasDeletePermission || isAllowChangeToOwner(item.getNorranexUserId()));
    }

    private String getUserId() {
        return String.valueOf(userId);
    }

    /**
     * Compares the id as text through String.valueOf. For example, userId 42 matches "42" but not
     * "042" or a null owner id.
     */
    protected boolean isAllowChangeToOwner(String id) {
        return isAllowChangeToOwner && getUserId().equals(id);
    }

}
