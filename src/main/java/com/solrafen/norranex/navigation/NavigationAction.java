/*
 * Names the reasons a form can be opened. Forward copies the leaving form's action into
 * Transition.actionFrom, so the reason travels with each move between forms.
 */
package com.solrafen.norranex.navigation;

/**
 * Why a form is being opened; the opened form and the one it returns to act on it.
 */
public enum NavigationAction {
    DEFAULT,
    CHANGE_TAB,
    NAVIGATION_BUTTON_CLICK,
    FROM_EXTERNAL_APP,
    ADVANCED_CONTROL_ADD_OR_EDIT,
    ADVANCED_CONTROL_ENTER_DETAIL_VIEW,
    ENTER_TABLE_ADD_FORM,
    ENTER_TABLE_EDIT_FORM,
    ENTER_TABLE_SELECTION,
    DOCUMENT_UPLOAD_PDF_EDIT,
    SELECT_ADDRESS_FROM_LIST,
    SELECT_CREDIT_CARD_FROM_LIST,
    ADD_CREDIT_CARD_FORM,
    NEAR_BY_CATEGORY_ENTER,
    NEAR_BY_ITEM_ENTER,
    NEAR_BY_MAP_VIEW_ENTER
}
