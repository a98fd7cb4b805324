/*
 * Base presenter that uses main_menu as its action-bar menu.
 */
package com.solrafen.norranex.application;

import com.norranex.work_order_invoice.R;

public class DefaultActionBarPresenter extends BaseActionBarPresenter{

    @Override
    public int getMenu() {
        return R.menu.main_menu;
    }
}
