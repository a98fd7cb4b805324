/*
 * Checked exception that signals an owner's app has a production version but no branch was
 * selected before loading.
 */
package com.solrafen.norranex.application.live;

public class ChooseBranchException extends Exception {

	public ChooseBranchException(String message) {
		super(message);
	}
}
