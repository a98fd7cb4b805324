/*
 * Holds static lookup tables that the dispatcher uses to classify permission names before it
 * requests them. One table gives the minimum platform level at which some permissions exist, and
 * another lists the permissions treated as needing runtime approval. A package-manager query tells
 * whether the app declared a permission in its manifest. All methods are static and the class
 * cannot be instantiated.
 */
package norranex.store2phone.com.permissiondispatcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
class PermissionUtils {

    public static final String TAG = "PermissionUtils";

    /**
     * Permissions absent from this map are assumed to exist on every platform level; only the
     * listed ones are checked against SDK_INT.
     */
    private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS;

    static {
        MIN_SDK_PERMISSIONS = new SimpleArrayMap<>(7);
        MIN_SDK_PERMISSIONS.put("android.permission.BODY_SENSORS", Build.VERSION_CODES.KITKAT_WATCH);
        MIN_SDK_PERMISSIONS.put("android.permission.READ_EXTERNAL_STORAGE", Build.VERSION_CODES.JELLY_BEAN);
        MIN_SDK_PERMISSIONS.put("android.permission.USE_SIP", Build.VERSION_CODES.GINGERBREAD);
        MIN_SDK_PERMISSIONS.put("android.permission.READ_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MIN_SDK_PERMISSIONS.put("android.permission.SYSTEM_ALERT_WINDOW", Build.VERSION_CODES.M);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_SETTINGS", Build.VERSION_CODES.M);
    }

    /**
     * Membership is an exact string match, so any name not listed here is treated as not
     * dangerous.
     */
    private static final Set<String> DANGEROUS_PERMISSIONS;

    static {

        DANGEROUS_PERMISSIONS = new HashSet<>(23);

        DANGEROUS_PERMISSIONS.add("android.permission.READ_CALENDAR");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CALENDAR");
        DANGEROUS_PERMISSIONS.add("android.permission.CAMERA");

        DANGEROUS_PERMISSIONS.add("android.permission.READ_CONTACTS");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CONTACTS");

        DANGEROUS_PERMISSIONS.add("android.permission.GET_ACCOUNTS");
        DANGEROUS_PERMISSIONS.add("android.permission.ACCESS_COARSE_LOCATION");
        DANGEROUS_PERMISSIONS.add("android.permission.ACCESS_FINE_LOCATION");
        DANGEROUS_PERMISSIONS.add("android.permission.RECORD_AUDIO");

        DANGEROUS_PERMISSIONS.add("android.permission.READ_PHONE_STATE");
        DANGEROUS_PERMISSIONS.add("android.permission.CALL_PHONE");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_CALL_LOG");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CALL_LOG");
        DANGEROUS_PERMISSIONS.add("com.android.voicemail.permission.ADD_VOICEMAIL");
        DANGEROUS_PERMISSIONS.add("android.permission.USE_SIP");
        DANGEROUS_PERMISSIONS.add("android.permission.PROCESS_OUTGOING_CALLS");

        DANGEROUS_PERMISSIONS.add("android.permission.BODY_SENSORS");

        DANGEROUS_PERMISSIONS.add("android.permission.SEND_SMS");
        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_SMS");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_SMS");
        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_WAP_PUSH");
        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_MMS");

        DANGEROUS_PERMISSIONS.add("android.permission.READ_EXTERNAL_STORAGE");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private PermissionUtils() {
    }

    /**
     * Also returns true for unknown names. For example, CAMERA has no entry and passes, while
     * WRITE_SETTINGS passes only when SDK_INT is at least M.
     */
    static boolean permissionExists(String permission) {
        Integer minVersion = MIN_SDK_PERMISSIONS.get(permission);
        return minVersion == null || Build.VERSION.SDK_INT >= minVersion;
    }

    /**
     * Scans the requestedPermissions of this app's own package for an exact match. A lookup
     * failure is logged and reported as false, and so is a package that requests no permissions.
     */
    static boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            if (packageInfo.requestedPermissions != null) {
                for (String p : packageInfo.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Does not look at the platform level; callers combine it with an SDK check.
     */
    static boolean isDangerous(String permission) {
        return DANGEROUS_PERMISSIONS.contains(permission);
    }
}
