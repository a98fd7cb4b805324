package com.solrafen.norranex.ui.view;

/**
 * Custom drawable state sets used by views to mark required and enabled states.
 */
public class CustomViewStates {
	public static final int[] REQUIRED_STATE_SET = { 2130969120 };
	public static final int[] ENABLE_VIEW_STATE_SET = { 2130969121 };

}
