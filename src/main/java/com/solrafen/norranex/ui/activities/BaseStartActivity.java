/*
 * Launch entry point that builds no views and hands the starting intent and saved state to
 * handleIntent on every creation.
 */
package com.solrafen.norranex.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

/**
 * The launcher: it shows nothing and hands the launching intent to handleIntent, where the
 * subclass starts the next screen.
 */
public abstract class BaseStartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent(), savedInstanceState);
    }

    /**
     * The base only logs the intent; subclasses override this to start the next screen.
     */
    protected void handleIntent(Intent data, Bundle savedInstanceState) {
        Timber.i("handleIntent " + data);
    }
}
