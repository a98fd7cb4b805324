/*
 * Entry activity that hands its launch intent on to SplashScreen and then closes. Extras are
 * copied across, and the original intent is also attached whole under "intent".
 */
package com.solrafen.norranex.presentation;

import android.content.Intent;
import android.os.Bundle;

import com.solrafen.norranex.ui.activities.BaseStartActivity;
import com.solrafen.norranex.utils.Utils;

public class StartActivity extends BaseStartActivity {

    @Override
    protected void handleIntent(Intent data, Bundle savedInstanceState) {
        super.handleIntent(data, savedInstanceState);
        Intent intent = new Intent(this, SplashScreen.class);
        Bundle extras = data.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
            // Notification 100 is cancelled only when the intent carries extras.
            Utils.cancelNotification(this, 100);
        }
        intent.putExtra("intent", data);
        startActivity(intent);
        finish();
    }
}
