/*
 * Maps one row of the UserActions table through OrmLite: the action is a plain string column, and
 * the database assigns the id on insert.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One user action kept until it can be sent to the server.
 */
@DatabaseTable(tableName = "UserActions")
public class UserActionsRecord {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "userAction")
    private String userAction;

    public String getUserAction() {
        return userAction;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }
}
