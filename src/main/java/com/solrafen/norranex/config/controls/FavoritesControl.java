/*
 * Defines a control type with no settings beyond its control id.
 */
package com.solrafen.norranex.config.controls;

public class FavoritesControl extends NorranexButton {

	public FavoritesControl() {}

	public FavoritesControl(String id) {
		setControlId(id);		
	}
}
