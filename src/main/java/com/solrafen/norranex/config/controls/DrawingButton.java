/*
 * Defines a button type with no settings beyond its control id.
 */
package com.solrafen.norranex.config.controls;

public class DrawingButton extends NorranexButton {

	public DrawingButton() {}

	public DrawingButton(String id) {
		setControlId(id);		
	}
}
