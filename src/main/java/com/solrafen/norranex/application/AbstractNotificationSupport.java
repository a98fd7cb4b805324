/*
 * Base for notification support: unregistration goes through RegistrationIntentService, and
 * subclasses can check whether Google Play services are usable on the device.
 */
package com.solrafen.norranex.application;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solrafen.norranex.gcm.RegistrationIntentService;

public abstract class AbstractNotificationSupport implements NotificationSupport {
  @Override
  public void unregister(Context context, String authorizedEntity) {
    RegistrationIntentService.unregister(context, authorizedEntity);
  }

  /**
   * True only for ConnectionResult.SUCCESS; any other status, such as services missing or needing
   * an update, gives false.
   */
  protected final boolean checkPlayServices(Context context) {
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
    return resultCode == ConnectionResult.SUCCESS;
  }
}
