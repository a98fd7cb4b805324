/*
 * Holds the customized-app record that Gson fills from the server's app info. The active check
 * combines the server's active flag with a time-based expiry test. The setters let the active,
 * trial and expiration values be changed after parsing.
 */
package com.solrafen.norranex.application.live;

import com.google.gson.annotations.SerializedName;
import com.solrafen.norranex.application.configloader.AppVariant;

import java.util.Calendar;
import java.util.Date;

public class CustomizedApp {

	@SerializedName("id")
	private long appDbId = -1;
	@SerializedName("active")
	private boolean isActive;
	@SerializedName("trial")
	private boolean isTrial = false;
	/**
	 * Has no SerializedName, so Gson maps it from a JSON field with the same name as the field.
	 */
	private Date expirationDate;
	@SerializedName("owner")
	private boolean isOwner;
	@SerializedName("prodVersionAvailable")
	private boolean hasProductionVersion;
	private String userType;
	private AppVariant developmentApp;
	private AppVariant productionApp;

	public long getAppDbId() {
		return appDbId;
	}

	public boolean isActive() {
		// True only when the server flag is set and the expiration date is still in the future, so
		// expiry alone makes an app inactive.
		return isActive && !isExpired();
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public boolean isTrial() {
		return isTrial;
	}

	public boolean isOwner() {
		return isOwner;
	}

	public String getUserType() {
		return userType;
	}

	public boolean hasProductionVersion() {
		return hasProductionVersion;
	}

	public boolean isExpired() {
		// Expired once the current time is at or after the expiration date. A null date makes
		// Date.before throw a NullPointerException.
		return !Calendar.getInstance().getTime().before(getExpirationDate());
	}

	public AppVariant getDevelopmentApp() {
		return developmentApp;
	}

	public AppVariant getProductionApp() {
		return productionApp;
	}

	public void setActive(boolean active) {
		isActive = active;
	}

	public void setTrial(boolean trial) {
		isTrial = trial;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
}
