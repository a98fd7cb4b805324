/*
 * Splash activity that asks a background service to load the app, using a request taken from the
 * launching intent or built from resource defaults. On success it opens the main tab screen. On
 * failure it shows a dialog that fits the error: a branch picker, an update prompt, or a
 * retry/cancel error box. Each follow-up load reuses the same request and changes only what the
 * chosen option requires.
 */
package com.solrafen.norranex.presentation;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.common.collect.Lists;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.exceptions.CustomizableAppException;
import com.solrafen.norranex.application.exceptions.NewVersionAvailableException;
import com.solrafen.norranex.application.live.ChooseBranchException;
import com.solrafen.norranex.application.service.AppLoaderService;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;
import com.solrafen.norranex.presentation.fragments.IconifiedSelectItemDialog;
import com.solrafen.norranex.ui.activities.BaseSplashScreen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

public class SplashScreen extends BaseSplashScreen implements IconifiedSelectItemDialog.ItemChoosingListener {

    public static final String TAG = "SplashScreen";
    /**
     * Held between showing the branch picker and the user's choice, because the dialog callback
     * receives only a position.
     */
    private AppLoadRequest chooseBranchRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_layout);
    }

    @Override
    public void onItemChosen(int position) {
        // If no picker was shown, chooseBranchRequest is null and the choice is ignored.
        if (chooseBranchRequest != null) {
            // Position 0 is the first item, "Published version", which maps to branch 2; any other
            // position, meaning "Saved version", maps to branch 0.
            chooseBranchRequest.setBranch(position == 0 ? 2 : 0);
            chooseBranchRequest.setBranchSelected(true);
            loadApp(chooseBranchRequest);
        }
    }

    @Override
    protected void onInitialized() {
        Intent intent = getIntent();
        AppLoadRequest loadRequest;

        if (AppLoadRequest.hasResult(intent)) {
            loadRequest = AppLoadRequest.extractResult(intent);
        } else {
            // With no request in the intent, the app id and state come from resources.
            int defaultAppId = getResources().getInteger(R.integer.appDbId);
            String defaultAppState = getResources().getString(R.string.appState);
            // Only an appState of exactly "2" selects branch 2; any other text, such as "0",
            // selects branch 0.
            int branch = Integer.toString(2).equals(defaultAppState) ? 2 : 0;
            loadRequest = new AppLoadRequest(defaultAppId, branch);
        }

        loadApp(loadRequest);
    }

    private void loadApp(AppLoadRequest loadRequest) {
        AppLoaderService.startService(this, loadRequest);
    }

    @Override
    protected void onAppLoaded(NorranexAppModule appModule) {
        NorranexApplication.setFromBackground(true);
        Intent intent = new Intent(getApplicationContext(), TabBottomAppActivity.class);
        // These flags start the main screen in a fresh task and clear everything before it, so
        // Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The launching intent is passed on to the main screen under the extra "intent".
        intent.putExtra("intent", getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onAppLoadError(NorranexAppModule appModule, final AppLoadRequest loadRequest, Exception e) {
        String message = getLoadingErrorMessage(e);

        // For these errors the stored user credentials are cleared before any dialog appears, so a
        // retry starts without them.
        if (e instanceof CustomizableAppException
                || NorranexApiExceptionHelper.isUserDisabledException(e)) {
            appModule.getUserCredentialsProvider().clear();
        }

        // Any exception that is neither a branch choice nor a new version goes to the generic
        // error dialog.
        if (e instanceof ChooseBranchException) {
            showChooseBranchDialog(loadRequest);
        } else if (e instanceof NewVersionAvailableException) {
            showNewVersionDialog(message, loadRequest);
        } else {
            showErrorDialog(message, loadRequest);
        }
    }

    private void showChooseBranchDialog(final AppLoadRequest loadRequest) {
        // The picker cannot be cancelled, so the user must choose; the choice arrives in
        // onItemChosen.
        chooseBranchRequest = loadRequest;
        IconifiedSelectItemDialog.Builder builder = new IconifiedSelectItemDialog.Builder();
        builder.setIcons(Lists.newArrayList(R.drawable.ic_production, R.drawable.ic_development))
                .setTitle("Choose version you want to load")
                .setIconBackground(Color.GRAY)
                .setItems(Lists.newArrayList("Published version", "Saved version"))
                .setCancelable(false)
                .build()
                .show(getSupportFragmentManager(), "ChooseVersionDialog");
    }

    private void showNewVersionDialog(String message, final AppLoadRequest loadRequest) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        updateApp();
                    }
                })
                .setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Declining reloads the same request after marking it to skip the update
                        // check.
                        loadRequest.setNotCheckUpdate(true);
                        loadApp(loadRequest);
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void showErrorDialog(String message, final AppLoadRequest loadRequest) {
        new AlertDialog.Builder(this)
                .setTitle("App loading error")
                .setMessage(message)
                .setPositiveButton(R.string.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Retry sends the unchanged request to the service again.
                        loadApp(loadRequest);
                    }
                })
                .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void updateApp() {
        final String appPackageName = getPackageName();
        try {
            // Tries the store's market link first and falls back to the web page when no activity
            // handles it; either way, the splash then closes.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the loader service when the splash goes away, including after finish() on success,
        // cancel or update.
        AppLoaderService.stopService(this);
        super.onDestroy();
    }

}
