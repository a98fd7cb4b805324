/*
 * Gson-mapped app metadata parsed from the "info" object of the server reply, covering a version,
 * an iTunes version string and the trial state of in-app purchases.
 */
package com.solrafen.norranex.application;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class AppInfo {

  @SerializedName("version")
  private long version;

  @SerializedName("iap")
  private IAP iap;

  @SerializedName("iTunesVersion")
  private String iTunesVersion;

  @SuppressWarnings("unused")
  @SerializedName("isConstraint")
  private boolean isConstraint;

  @SuppressWarnings("unused")
  @SerializedName("timestampUtc")
  private Date timestampUtc;

  public String getITunesVersion() {
    return iTunesVersion;
  }

  public long getVersion() {
    return version;
  }

  public IAP getIap() {
    return iap;
  }

  /**
   * Trial state mapped from the "iap" object of the app info.
   */
  public static class IAP {
    @SerializedName("isTrialActive")
    private boolean isTrialActive;

    @SerializedName("trialExpirationDate")
    private Date trialExpirationDate;

    /**
     * Returns isTrialActive as sent by the server and never looks at the expiration date.
     */
    public boolean isActive() {
      return isTrialActive;
    }

    public Date getTrialExpirationDate() {
      return trialExpirationDate;
    }

    /**
     * Counts as expired from the expiration moment onward: when now equals trialExpirationDate,
     * before() is false, so this returns true. Without a date, it always returns false.
     */
    public boolean isTrialExpired() {
      Date date = getTrialExpirationDate();
      if (date != null) {
        Calendar now = Calendar.getInstance();
        return !now.getTime().before(date);
      }
      return false;
    }
  }
}
