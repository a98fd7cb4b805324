/*
 * Single-attribute state sets for the custom "required" and "view enabled" view states.
 */
package com.solrafen.norranex.ui.view;

import com.norranex.work_order_invoice.R;

public class CustomViewStates {
	public static final int[] REQUIRED_STATE_SET = { R.attr.state_required };
	public static final int[] ENABLE_VIEW_STATE_SET = { R.attr.state_view_enabled };

}
