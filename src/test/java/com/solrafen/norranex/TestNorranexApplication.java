package com.solrafen.norranex;

import com.google.firebase.FirebaseApp;

/**
 * The application Robolectric runs (it takes Test + the manifest's application class when there is one).
 * A device starts Firebase from its FirebaseInitProvider before Application.onCreate; Robolectric installs no
 * content provider, so that step is done here.
 */
public class TestNorranexApplication extends NorranexApplication {

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
