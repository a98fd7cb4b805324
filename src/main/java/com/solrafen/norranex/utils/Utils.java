/*
 * Static helpers for localized text, device and network checks, currency formatting, tag
 * substitution in strings, external app launch and subscription gating. Most helpers read app-wide
 * state through NorranexApplication and its app module. Localized text goes through the
 * localization provider, and the lookup falls back to a default when the module or provider is
 * missing. Tag replacement runs in stages: the timestamp first, then device tags, then
 * subscription or submission tags. Each stage works on the string the previous one returned.
 */
package com.solrafen.norranex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.LocalizationProvider;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.common.LocalizedString;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AvailableForSubscribers;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.presentation.StartActivity;
import com.solrafen.norranex.ui.view.DataPreloadManager;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import timber.log.Timber;

/**
 * Static helpers shared across the app; most read application-wide state through
 * NorranexApplication, so they need the application instance to exist before use.
 */
public class Utils {

    /**
     * Regex patterns for the device tags that replaceDeviceTags substitutes; the (?i) prefix makes
     * each match case-insensitive.
     */
    public static final String[] DEVICE_VALUES = new String[] {
            "(?i)<device.language>",
            "(?i)<device.model>",
            "(?i)<device.version>",
            "(?i)<device.platform>",
            "(?i)<device.id>"
    };

    /**
     * Converts "%@" placeholders to Java's "%s" and turns escaped quotes (\") into plain quotes
     * before formatting, so "Hello %@" with "World" gives "Hello World".
     */
    public static String getLocalString(Context context, String localizationId, int def, Object... format) {
        return String.format(getLocalString(context, localizationId, def).replaceAll("%@", "%s").replaceAll("\\\\\"", "\""),
                format);
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns "(unknown)" when the package is not installed; the label is cast to String.
     */
    public static String getApplicationName(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "(unknown)");
    }

    /**
     * Falls back to "1" if the package info cannot be read.
     */
    public static String getBuildVersion(Context context) {
        try {
            final String packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            Timber.e(e, "On get build version");
            return "1";
        }
    }

    public static String getDeviceId() {
        return DeviceInfo.getInstance(NorranexApplication.getContext()).getDeviceId();
    }

    public static String removeTags(final String htmlString) {
        // The non-greedy match strips each tag separately, so text between two tags survives; only
        // &quot; is decoded, other entities stay as they are.
        return htmlString.replaceAll("\\<.*?\\>", "")
                .replace("&quot;", "\"");
    }

    /**
     * Uses "--" as the default text when the id has no translation.
     */
    public static String getLocalString(String localizationId) {
        return getLocalString(localizationId, "--");
    }

    public static String getLocalString(Context context, String localizationId, int defaultResourceId) {
        return getLocalString(localizationId, context.getResources().getString(defaultResourceId));
    }

    /**
     * Returns defaultValue unchanged while the app module or its localization provider is not yet
     * available.
     */
    public static String getLocalString(final String localizationId, final String defaultValue) {
        String value = defaultValue;
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule != null) {
            LocalizationProvider localizationProvider = appModule.getLocalizationProvider();
            if (localizationProvider != null)
                value = localizationProvider.get(localizationId, defaultValue);
        }
        return value;
    }

    public static String getLocalString(LocalizedString localizedString) {
        return getLocalString(localizedString.getLocalizationId(), localizedString.getDefaultString());
    }

    public static void showAlertMessage(final String message, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
            .setCancelable(true)
            .setPositiveButton(getLocalString("okButton"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * An offline state reported by DataPreloadManager wins over actual network connectivity.
     */
    public static boolean isConnected() {
        if (DataPreloadManager.getInstance().isOffline()) {
            return false;
        }
        return isNetworkConnected();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager conManager = (ConnectivityManager) NorranexApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager == null) {
            return false;
        }
        NetworkInfo info = conManager.getActiveNetworkInfo();
        // A network counts only when one is active and both connected and available.
        return (info != null) && info.isConnected() && info.isAvailable();
    }

    /**
     * Debounces clicks with a 500 ms gap: with the last click at 1000 ms, a click at 1400 ms
     * (difference 400) is refused and one at 1600 ms is allowed.
     */
    public static boolean canPerformSecondClick(long lastClickTimestamp) {
        long now = System.currentTimeMillis();
        long difference = now - lastClickTimestamp;
        return difference > 500;
    }

    public static String getCurrencyFromBigDecimal(BigDecimal bigDecimal) {
        return getCurrencyFormat().format(bigDecimal);
    }

    /**
     * Builds a fresh default-locale currency format on each call. The format has the currency
     * symbol, the ¤ placeholder and any non-breaking space removed. For a pattern like
     * "¤#,##0.00", 1234.5 then formats as "1,234.50".
     */
    private static DecimalFormat getCurrencyFormat() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setCurrencySymbol("");
        df.setDecimalFormatSymbols(dfs);
        df.applyPattern(df.toPattern().replace("\u00A0", "").replace("\u00A4", "").trim());
        // Makes parse return a BigDecimal, which the cast in getBigDecimalFromCurrency depends on.
        df.setParseBigDecimal(true);
        return df;
    }

    /**
     * Strips locale grouping from formatted text, so "1,234.50" becomes "1234.50". Unparseable
     * input is logged and yields "".
     */
    public static String getBigDecimalFromCurrency(String currencyString) {
        DecimalFormat df = getCurrencyFormat();
        BigDecimal bigDecimal = null;
        try {
            bigDecimal = (BigDecimal) df.parse(currencyString);
        } catch (ParseException e) {
            Timber.e(e.getMessage());
        }
        return bigDecimal == null ? "" : bigDecimal.toString();
    }

    /**
     * Rounds to two decimals half-up before formatting: "2.345" becomes "2.35" and "1234.5"
     * becomes "1,234.50". Non-numeric text yields "".
     */
    public static String convertBigDecimalToCurrency(String text) {
        BigDecimal number = null;
        try {
            number = new BigDecimal(text).setScale(2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        return number == null ? "" : getCurrencyFromBigDecimal(number);
    }

    public static String replaceDeviceTags(String rawString) {
        return replaceDeviceTags(rawString, false);
    }

    /**
     * Replaces the unfinished-submissions tag with the stored count, which is 0 when the app
     * module is missing.
     */
    public static String replaceUnfinishedSubmissions(String rawString, boolean replaceWithQuotes) {
        return replaceAll(rawString, "(?i)<submissions.unfinished>", String.valueOf(getUnfinishedSubmissions()),
            replaceWithQuotes);
    }

    private static int getUnfinishedSubmissions() {
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        return appModule != null ? appModule.getAppPrefsProvider().getAppPrefs().getUnfinishedSubmissions() : 0;
    }

    public static void setUnfinishedSubmissions(int unfinishedSubmissions) {
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule != null) {
            appModule.getAppPrefsProvider().getAppPrefs().setUnfinishedSubmissions(unfinishedSubmissions);
        }
    }

    /**
     * With replaceWithQuotes true, each device value is wrapped in double quotes, so the result
     * can be used as a string literal.
     */
    public static String replaceDeviceTags(String rawString, boolean replaceWithQuotes){
        //Timestamp
        final String curTimestampTag = "TIMESTAMP";
        if(StringUtils.containsIgnoreCase(rawString, curTimestampTag)) {
            // The timestamp uses the default locale's date-time style.
            final DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
            String now = sdf.format(new Date());
            rawString = rawString.replace(curTimestampTag, now);
        }

        // Device Values
        if (!StringUtils.containsIgnoreCase(rawString, "<device")) {
            return rawString;
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance(NorranexApplication.getContext());

        String result = rawString;
        result = replaceAll(result, "(?i)<device.version>", deviceInfo.getDeviceAndroidVersion(), replaceWithQuotes);
        result = replaceAll(result, "(?i)<device.model>", deviceInfo.getDeviceModel(), replaceWithQuotes);
        result = replaceAll(result, "(?i)<device.language>", deviceInfo.getDeviceLanguage(), replaceWithQuotes);
        result = replaceAll(result, "(?i)<device.id>", deviceInfo.getDeviceId(), replaceWithQuotes);
        result = replaceAll(result, "(?i)<device.platform>", "android", replaceWithQuotes);
        return result;
    }

    public static String replaceSubscriptionTags(String rawString) {
        return replaceSubscriptionTags(rawString, false);
    }

    /**
     * Substitutes the current subscription status as reported by PurchaseHelper.
     */
    public static String replaceSubscriptionTags(String rawString, boolean replaceWithQuotes) {
        String result = rawString;
        result = replaceAll(result, "(?i)<currentSubscription.status>", PurchaseHelper.getSubscriptionStatusString(), replaceWithQuotes);
        return result;
    }

    private static String replaceAll(String result, String tag, String value, boolean placeIntoQuotes) {
        return placeIntoQuotes ? result.replaceAll(tag, "\"" + value + "\"") : result.replaceAll(tag, value);
    }

    /**
     * Builds a JavaScript object literal with unquoted keys, not strict JSON; values are escaped
     * for use inside JavaScript string literals.
     */
    public static String getUserInfoInJSON() {
        // A missing user is replaced by an empty UserLoginInfo, so the object keeps the same keys.
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        if (userInfo == null) {
            userInfo = new UserLoginInfo();
        }
        String json = "{";
        json += String.format("userId:\"%s\",", StringEscapeUtils.escapeEcmaScript(String.valueOf(userInfo.getId())));
        json += String.format("userName:\"%s\",", StringEscapeUtils.escapeEcmaScript(String.valueOf(userInfo.getName())));
        json += String.format("emailAddress:\"%s\",", StringEscapeUtils.escapeEcmaScript(String.valueOf(userInfo.getEmail())));
        // Commas inside the coordinates become dots, so a locale decimal comma cannot clash with
        // the separator: "52,1" and "4,3" give "52.1,4.3".
        json += String.format("location:\"%s\",", StringEscapeUtils.escapeEcmaScript(String.format("%s,%s", userInfo.getLatitude().replace(",", "."), userInfo.getLongitude().replace(",", "."))));
        json += String.format("userType:\"%s\",", StringEscapeUtils.escapeEcmaScript(String.valueOf(userInfo.getUserType())));
        json += String.format("memberId:\"%s\"}", StringEscapeUtils.escapeEcmaScript(String.valueOf(userInfo.getMemberId())));
        return json;
    }

    /**
     * Takes one of three paths. An enabled app is launched. A disabled app leads to its system
     * details screen, where it can be enabled. A missing app leads to the store intent from
     * PlayStoreIntent. Each fallback intent is resolved first, so nothing is started when no
     * activity can handle it.
     */
    public static void runExternalApp(final Context context, String appName, Intent startAppIntent) {
        String packageName = startAppIntent.getPackage();
        final PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            if (applicationInfo.enabled) {
                context.startActivity(startAppIntent);
            } else {
                Toast.makeText(context, "You must enable \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
                Uri packageUri = Uri.parse("package:" + packageName);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                if (intent.resolveActivity(pm) != null) {
                    context.startActivity(intent);
                } else {
                    Timber.e("Applications does not found on device");
                    Toast.makeText(context, "Applications does not found on device", Toast.LENGTH_LONG).show();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "You must install \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
            Intent intent = PlayStoreIntent.create(packageName);
            if (intent.resolveActivity(pm) != null) {
                context.startActivity(intent);
            } else {
                Timber.e("Applications does not found on device");
                Toast.makeText(context, "Applications does not found on device", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When the config is gone, finishes this activity and restarts from StartActivity in a cleared
     * task. A true result tells the caller to stop its own setup.
     */
    public static boolean checkConfigAndGoodbye(Activity activity) {
        if (NorranexApplication.getConfig() == null) {
            Timber.e("Config is null. Goodbye");
            Intent startActivityIntent = new Intent(activity, StartActivity.class);
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.finish();
            activity.startActivity(startActivityIntent);
            return true;
        }
        return false;
    }

    // Screen diagonal in inches decides between tablet (4) and phone (3)
    public static int getDeviceType() {
        // Worked example: 1080x1920 px at 420 dpi is about 2.57 by 4.57 inches, a diagonal of
        // about 5.24, so 3. At 1600x2560 px and 320 dpi the diagonal is about 9.43, so 4.
        DisplayMetrics metrics = NorranexApplication.getContext().getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float widthInches = widthPixels / metrics.xdpi;
        float heightInches = heightPixels / metrics.ydpi;
        double diagonal = Math.sqrt(widthInches * widthInches + heightInches * heightInches);

        if (diagonal >= 6.5) {
            return 4;
        } else {
            return 3;
        }
    }

    public static boolean isTablet() {
        return getDeviceType() == 4;
    }

    /**
     * A location counts as empty when it is null or when either coordinate is exactly 0.
     */
    public static boolean isLocationEmpty(Location location) {
        return location == null
                || Double.compare(location.getLongitude(), 0) == 0
                || Double.compare(location.getLatitude(), 0) == 0;
    }

    public static void cancelNotification(Context context, int notifyId) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(notifyId);
    }

    /**
     * Counter handing out consecutive ints: new Sequence(5) yields 5, 6, 7 in turn.
     */
    public static class Sequence {

        private int current;

        public Sequence(int start) {
            current = start;
        }

        public int next() {
            return current++;
        }
    }

    public static void saveBitmapToFile(File file, Bitmap bitmap) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        // Writes the bitmap as PNG into the given file.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        fos.flush();
        fos.close();
    }

    public static int getPixelsFromDp(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: 10 dp at
        // density 2.625 gives 26.25 + 0.5, truncated to 26.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Only null becomes "N/A"; an empty string is returned as is.
     */
    public static String checkStringForNull(String string) {
        return StringUtils.defaultString(string, "N/A");
    }

    /**
     * Does nothing for a null view; otherwise hides the soft keyboard and drops the view's focus.
     */
    public static void hideKeyboard(final Context context, final View focusedView) {
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            focusedView.clearFocus();
        }
    }

    /**
     * A control is gated when it is subscriber-only itself or is a container wrapping a
     * subscriber-only control, and only while no subscription is purchased and the trial has
     * expired.
     */
    public static boolean needSubscription(final Control control) {
        return (isAvailableForSubscribersOnlyControl(control) || isAvailableForSubscribersOnlyWrappedControl(control)) &&
                PurchaseHelper.isSubscriptionNotPurchasedAndTrialExpired();
    }

    private static boolean isAvailableForSubscribersOnlyControl(Control control) {
        return control instanceof AvailableForSubscribers && ((AvailableForSubscribers) control).isAvailableForSubscribersOnly();
    }

    private static boolean isAvailableForSubscribersOnlyWrappedControl(Control control) {
        return control.isControlContainer()
                && control.getWrappedControl() instanceof AvailableForSubscribers
                && ((AvailableForSubscribers) control.getWrappedControl()).isAvailableForSubscribersOnly();
    }
}
