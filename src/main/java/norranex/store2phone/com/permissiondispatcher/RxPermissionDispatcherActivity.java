/*
 * Base activity that makes the platform permission and location-settings requests for
 * RxPermissionDispatcher and feeds the answers back into RxJava subjects. Answers from
 * onRequestPermissionsResult and onActivityResult are only stored and flagged, and onPostResume
 * then emits them once the activity has resumed. Pending permission subjects are kept in a map
 * keyed by permission name: the dispatcher fills it before requesting, and this class empties it
 * as results arrive.
 */
package norranex.store2phone.com.permissiondispatcher;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("Registered")
public abstract class RxPermissionDispatcherActivity extends AppCompatActivity {
    private static final String TAG = "RxPermissionDispatcherActivity";
    private Map<String, PublishSubject<Permission>> permissionSubjects = new HashMap<>();
    private PublishSubject<Boolean> settingsSubject;
    private boolean returningWithPermissionsResult = false;
    private String[] permissions;
    private int[] grantResults;
    private boolean[] shouldShowRequestPermissionRationale;
    private boolean isSettingsGranted = false;
    private boolean returningWithSettingsResult = false;

    public void doPermissionsRequest(String[] permissions) {
        // 42: request code for runtime permission requests
        requestPermissions(permissions, 42);
    }

    /**
     * Keeps the subject so the later result can reach it; if the resolution intent cannot be
     * started, false is emitted at once.
     */
    public void doLocationSettingsRequest(PublishSubject<Boolean> settingsSubject, LocationSettingsResult locationSettingsResult) {
        this.settingsSubject = settingsSubject;
        Status status = locationSettingsResult.getStatus();
        try {
            // 150: request code for the location settings resolution
            status.startResolutionForResult(this, 150);
        } catch (IntentSender.SendIntentException e) {
            Log.d(TAG, e.getMessage(), e);
            sendSettingsResult(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings resolution request code is handled. It counts as granted only on
        // RESULT_OK, so a cancelled dialog gives false.
        if (150 == requestCode) {
            isSettingsGranted = Activity.RESULT_OK == resultCode;
            returningWithSettingsResult = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (42 == requestCode) {
            // Rationale flags are captured per name in the same order as the results, so
            // sendPermissionsResult can index all three arrays together.
            shouldShowRequestPermissionRationale = new boolean[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                shouldShowRequestPermissionRationale[i] = this.shouldShowRequestPermissionRationale(permissions[i]);
            }
            this.permissions = permissions;
            this.grantResults = grantResults;
            returningWithPermissionsResult = true;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Flags are cleared on every resume whether or not they were set, so each stored result is
        // delivered at most once.
        if (returningWithPermissionsResult) {
            sendPermissionsResult(permissions, grantResults, shouldShowRequestPermissionRationale);
        }
        returningWithPermissionsResult = false;
        if (returningWithSettingsResult) {
            sendSettingsResult(isSettingsGranted);
        }
        returningWithSettingsResult = false;
    }

    /**
     * Each result completes and removes its subject, so a later request for the same permission
     * creates a new one. A name with no subject ends the loop, and the rest of that batch is not
     * delivered.
     */
    void sendPermissionsResult(String[] permissions, int[] grantResults, boolean[] shouldShowRequestPermissionRationale) {
        final int size = permissions.length;
        for (int i = 0; i < size; i++) {
            Log.d(TAG, "onRequestPermissionsResult  " + permissions[i]);

            PublishSubject<Permission> subject = permissionSubjects.get(permissions[i]);
            if (subject == null) {
                Log.e(TAG, "RxPermissions.onRequestPermissionsResult invoked but didn't find the corresponding permission request.");
                return;
            }
            permissionSubjects.remove(permissions[i]);
            // Anything other than PERMISSION_GRANTED counts as denied.
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale[i]));
            subject.onComplete();
        }
    }

    void sendSettingsResult(boolean isSettingsGranted) {
        if (settingsSubject != null) {
            settingsSubject.onNext(isSettingsGranted);
            settingsSubject.onComplete();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    boolean isRevoked(String permission) {
        // Asks whether a device policy has revoked the permission for this package; the dispatcher
        // then treats it as denied without a prompt.
        return getPackageManager().isPermissionRevokedByPolicy(permission, getPackageName());
    }

    public PublishSubject<Permission> getSubjectByPermission(String permission) {
        return permissionSubjects.get(permission);
    }

    /**
     * Returns the subject previously mapped to the name, or null, as HashMap.put does.
     */
    public PublishSubject<Permission> setSubjectForPermission(String permission, PublishSubject<Permission> subject) {
        return permissionSubjects.put(permission, subject);
    }
}
