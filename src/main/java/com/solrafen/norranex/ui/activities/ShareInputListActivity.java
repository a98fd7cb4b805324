/*
 * Lets the user prune and share the values a share button gathered. handleCreate restores the list
 * and the button id from saved state or from the intent. It shows the items in a RecyclerView
 * whose adapter owns the editable list, and onSaveInstanceState writes the same two keys back. The
 * menu's share action builds a send intent from the button's message, subject and address plus the
 * items that remain. The NorranexContext methods share one lazily made NorranexResources that
 * follows configuration changes.
 */
package com.solrafen.norranex.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.CanvasSettings;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.NorranexResources;
import com.solrafen.norranex.ui.adapters.ShareInputArrayAdapter;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Lists the form values a share button collected ("shareItems"); the user removes the ones not to
 * share and shares the rest: texts go in the message, files are attached.
 */
public class ShareInputListActivity extends BaseActivity implements NorranexContext {

    /**
     * Menu id of the share action. It differs from android.R.id.home, so the up arrow still
     * reaches BaseActivity.
     */
    private static final int MENU_SHARE = 1;

    private ShareInputArrayAdapter adapter;
    private ShareButton shareButton;
    private NorranexResources norranexResources;

    @Override
    @SuppressWarnings("unchecked")
    public void handleCreate(Intent intent, Bundle savedInstanceState) {
        // Saved state takes precedence over the intent, so items removed before a rotation stay
        // removed.
        Bundle extras = savedInstanceState != null ? savedInstanceState : intent.getExtras();
        ArrayList<SValue> shareItems = (ArrayList<SValue>) extras.getSerializable("shareItems");
        String shareButtonId = extras.getString("shareButtonId");
        // The button is looked up again by id in the loaded config. Its message, subject and email
        // address drive share().
        shareButton = (ShareButton) NorranexApplication.getConfig().getControlById(shareButtonId);
        setTitle(Utils.getLocalString("shareOptionsTitle", "Share"));

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A missing list shows an empty screen.
        adapter = new ShareInputArrayAdapter(shareItems != null ? shareItems : new ArrayList<>());
        recyclerView.setAdapter(adapter);
        getContentContainer().addView(recyclerView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into a new ArrayList so the bundle holds a serializable list of the items
        // currently shown.
        outState.putSerializable("shareItems", new ArrayList<>(adapter.getItems()));
        outState.putString("shareButtonId", shareButton.getControlId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, Utils.getLocalString("shareButton", "Share"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        // User tags in the button's message are replaced with the logged-in user's details. A null
        // result becomes an empty start text.
        String message = UserLoginInfo.replaceUserTags(shareButton.getMessage(), NorranexApplication.getInstance().getUserInfo());
        StringBuilder text = new StringBuilder(StringUtils.defaultString(message));
        ArrayList<Uri> attachments = new ArrayList<>();
        for (SValue value : adapter.getItems()) {
            // File values with a path are split: local files become attachments and other paths
            // become text lines. Any other value, including a file value with a blank path, adds
            // its text value.
            if (value instanceof SFileValue && StringUtils.isNotBlank(((SFileValue) value).getPath())) {
                String path = ((SFileValue) value).getPath();
                if (FileUtils.isLocalFile(path)) {
                    // A FileProvider content URI is used so the receiving app can open the file.
                    attachments.add(FileUtils.convertUriForFileProvider(this, new File(Uri.parse(path).getPath())));
                } else {
                    appendLine(text, path);
                }
            } else {
                appendLine(text, value.getTextValue());
            }
        }

        Intent intent = new Intent(attachments.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(attachments.isEmpty() ? "text/plain" : "*/*");
        if (StringUtils.isNotBlank(shareButton.getEmailAddress())) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{shareButton.getEmailAddress()});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, shareButton.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (attachments.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        } else if (attachments.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
        }
        // The flag together with the per-URI grants below lets the chosen app read each
        // attachment.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (Uri uri : attachments) {
            FileUtils.grantUriPermissionForFileProvider(this, uri, intent);
        }
        try {
            startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
        } catch (Exception e) {
            Timber.e(e, "On share inputs");
            Toast.makeText(this, "No applications to share a message found on device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a line to the message, skipping blank lines and putting a newline only between lines.
     * For example, "Hi", "A", a blank and "B" give "Hi\nA\nB".
     */
    private static void appendLine(StringBuilder text, String line) {
        if (StringUtils.isBlank(line)) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only updates resources that already exist. A later getNorranexResources call builds them
        // from the current configuration.
        if (norranexResources != null) {
            norranexResources.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        }
    }

    @Override
    public NorranexResources getNorranexResources() {
        // Made on first use around the activity's own resources. Without a loaded config the
        // canvas settings are null.
        if (norranexResources == null) {
            Config config = NorranexApplication.getConfig();
            CanvasSettings canvasSettings = config != null ? config.getCanvasSettings() : null;
            norranexResources = new NorranexResources(canvasSettings, super.getResources());
        }
        return norranexResources;
    }

    @Override
    public boolean isOrientationChanged() {
        return getNorranexResources().isOrientationChanged();
    }

    @Override
    public float getFontSize(float fontSize) {
        return getNorranexResources().getFontSize(fontSize);
    }

    @Override
    public NorranexFrame getNorranexFrame(NorranexFrame norranexFrame) {
        return getNorranexResources().getNorranexFrame(norranexFrame);
    }
}
