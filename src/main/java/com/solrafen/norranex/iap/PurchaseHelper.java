/*
 * Connects to Google Play Billing and turns its callbacks into this app's result codes and
 * inventory objects. startSetup builds the BillingClient with this helper as its purchase
 * listener, and the other instance methods expect that connection to be ready. queryPurchasedAsync
 * reads owned subscriptions, verifies their signatures and acknowledges them, or falls back to
 * purchase history to mark subscriptions as expired. It then fetches SKU details into the same
 * PurchasesInfo and hands it to the caller's listener. Purchase results from launchPurchaseFlow
 * come back through onPurchasesUpdated, which verifies and acknowledges the same way. The static
 * helpers read the app-wide PurchasesInfo, config and trial info to answer entitlement questions
 * and fill text placeholders.
 */
package com.solrafen.norranex.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppInfo;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.utils.DateTimeUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Wraps the Play Billing client for in-app purchases and subscriptions.
 * After instantiating, you must perform setup in order to start using the object. To perform setup, call
 * the {@link #startSetup} method and provide a listener; that listener will be notified when setup is complete,
 * after which (and not before) you may call other methods.
 * After setup is complete, you will typically want to request an inventory of owned subscriptions.
 * See {@link #queryPurchasedAsync} and {@link #updatePurchaseInfo}.
 * When you are done with this object, don't forget to call {@link #dispose} to close the billing connection.
 */
public class PurchaseHelper implements PurchasesUpdatedListener {
    /**
     * Sorts purchases by ascending purchase state, using the difference of the two state ints.
     * With the Play Billing constants PURCHASED (1) sorts before PENDING (2), so the first element
     * of a sorted list is the most settled purchase.
     */
    private static final Comparator<Purchase> SUBSCRIPTION_STATE_COMPARATOR = (o1,o2)->o1.getPurchaseState() - o2.getPurchaseState();
    // Is debug logging enabled?
    private boolean mDebugLog = true;
    // Is setup done?
    private boolean mSetupDone = false;
    /**
     * Set by disposeWhenFinished when an async operation is flagged as running, so dispose can run
     * once that operation ends instead of cutting it off.
     */
    private boolean mDisposeAfterAsync = false;
    // Are subscriptions supported?
    private boolean mSubscriptionsSupported = false;
    // Is subscription update supported?
    private boolean mSubscriptionUpdateSupported = false;
    /**
     * Read and written only while holding mAsyncInProgressLock, so disposeWhenFinished sees a
     * consistent value when it decides whether to dispose now or later.
     */
    private boolean mAsyncInProgress = false;
    private final Object mAsyncInProgressLock = new Object();
    /**
     * Name of the running async operation, for log messages; empty when none is running.
     */
    private String mAsyncOperation = "";
    private boolean isSubscriptionsExpired = false;
    /**
     * Holds the application context rather than the passed context, so an Activity is not kept
     * alive by the helper; dispose sets it to null.
     */
    private Context mContext;
    /**
     * Base64 X.509 RSA public key used by isSignatureValid; when it is null or empty, every
     * purchase fails verification.
     */
    private String mSignatureBase64 = null;

    /**
     * Created in startSetup and set to null by onBillingServiceDisconnected; the query, launch and
     * acknowledge methods call it directly, so they must run after a successful setup.
     */
    private BillingClient mService;
    // The listener registered on launchPurchaseFlow, which we have to call back when
    // the purchase finishes
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Creates an instance. After creation, it will not yet be ready to use. You must perform
     * setup by calling {@link #startSetup} and wait setup finished.
     *
     * @param ctx             Your application or Activity context; its application context
     *                        is used to create the billing client.
     * @param base64PublicKey Your application's public key, encoded in base64.
     */
    public PurchaseHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the builder in startSetup never holds on to an
        // Activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        logDebug("IAB helper created.");
    }

    /**
     * Enables or disable debug logging through LogCat.
     */
    public void enableDebugLogging(boolean enabled) {
        checkNotDisposed();
        mDebugLog = enabled;
    }

    /**
     * Reads the app-wide PurchasesInfo and maps the code from getSubscriptionStatus to a label.
     * The value 3 is the expired marker that getSubscriptionStatus returns when no subscription is
     * owned but purchase history exists. -1 and any value not listed fall through to "not
     * purchased".
     */
    public static String getSubscriptionStatusString() {
        final int status = getSubscriptionStatus(NorranexApplication.getInstance().getPurchasesInfo());
        switch (status) {
            case Purchase.PurchaseState.PURCHASED:
                return "purchased";
            case Purchase.PurchaseState.PENDING:
                return "refunded";
            case -1:
            default:
                return "not purchased";
            case 3:
                return "expired";
        }
    }


    /**
     * Starts the setup process. This will start up the setup process asynchronously.
     * You will be notified through the listener when the setup process is complete.
     * This method is safe to call from a UI thread.
     *
     * @param listener The listener to notify when the setup process is complete.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // If already set up, can't do it again.
        checkNotDisposed();
        // mSetupDone becomes true only after an OK setup response, so a failed setup can be
        // retried by calling startSetup again.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        // Connection to IAB service
        logDebug("Starting in-app billing setup.");
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener(){

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The connection callback can arrive after the helper was disposed; returning
                // early keeps it from touching state or notifying the listener.
                if (mDisposed) {
                    Timber.e("onServiceConnected when service is disposed");
                    return;
                }

                // mService is set to null on disconnect, so a late setup callback after a
                // disconnect is ignored rather than dereferencing null.
                if (mService == null) {
                    return;
                }
                final int responseCode = billingResult.getResponseCode();
                final String debugMessage = billingResult.getDebugMessage();
                // On OK, subscriptions are marked supported straight away, and the separate
                // SUBSCRIPTIONS feature check only decides mSubscriptionUpdateSupported.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mSubscriptionsSupported = true;
                    final String packageName = mContext.getPackageName();
                    BillingResult result = mService.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        logDebug("Subscription re-signup AVAILABLE.");
                        mSubscriptionUpdateSupported = true;
                    } else {
                        logDebug("Subscription re-signup not available.");
                        mSubscriptionUpdateSupported = false;
                    }

                    // Set before notifying the listener, so a listener that calls other helper
                    // methods from inside the callback sees the helper as ready.
                    mSetupDone = true;
                    if (listener != null) {
                        listener.onIabSetupFinished(new IabResult(BillingClient.BillingResponseCode.OK, "Setup successful."));
                    }
                } else {
                    // Every non-OK setup response is reported with the helper code -1001, which
                    // getResponseDesc renders as "Remote exception during initialization"; the
                    // real reason goes only to the log.
                    if (listener != null) {
                        listener.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
                    }
                    mSubscriptionsSupported = false;
                    mSubscriptionUpdateSupported = false;
                    Timber.e(debugMessage);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service disconnected.");
                // Dropping the client means the next call that uses mService needs a new setup;
                // the listener can be notified a second time here after it already got a setup
                // result.
                mService = null;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                }
            }
        };

        // The helper registers itself as the PurchasesUpdatedListener, so every purchase result,
        // including ones not started through this helper, is routed to onPurchasesUpdated. Pending
        // purchases are enabled, so purchases can arrive in the PENDING state.
        mService = BillingClient.newBuilder(mContext)
                .setListener(this).enablePendingPurchases().build();
        mService.startConnection(billingClientStateListener);
    }

    public interface OnIabSetupFinishedListener {
        /**
         * Called to notify that setup is complete.
         *
         * @param result The result of the setup process.
         */
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Dispose of object, releasing resources. It's very important to call this
     * method when you are done with this object. It will release any resources
     * used by it such as service connections.
     */
    public void dispose() throws IabAsyncInProgressException {
        // The context is cleared before the connection is closed. The connection is ended only
        // when the client reports ready, so a client that never connected is left alone.
        mContext = null;
        if (mService != null && mService.isReady()) {
            Timber.d("BillingClient can only be used once -- closing connection");
            mService.endConnection();
        }
    }

    private boolean mDisposed = false;

    /**
     * Holds the lock while it checks the async flag, so the choice between disposing now and
     * deferring cannot race with an operation that sets the flag. The checked exception of dispose
     * is swallowed here because no async operation is running on this branch.
     */
    public void disposeWhenFinished() {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
            } else {
                try {
                    dispose();
                } catch (IabAsyncInProgressException ignored) {
                }
            }
        }
    }

    /**
     * Guard called at the start of public methods such as enableDebugLogging and startSetup; it
     * throws IllegalStateException once mDisposed is true.
     */
    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Listener that notifies when an inventory query operation completes.
     */
    public interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         *
         * @param result    The result of the operation.
         * @param inventory The inventory.
         */
        public void onQueryInventoryFinished(IabResult result, PurchasesInfo inventory);
    }

    /**
     * Listener that notifies when a purchase operation completes.
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * Called to notify that an in-app purchase finished.
         *
         * @param result The result of the purchase.
         * @param purchase The purchases (null if purchase failed)
         */
        void onIabPurchaseFinished(IabResult result, List<Purchase> purchase);
    }

    /**
     * Not supported; does nothing.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // not supported
    }

    /**
     * Delegates to the unsupported variant with empty extra data; does nothing.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        // Passes an empty payload to the five-argument overload, whose body is empty.
        launchPurchaseFlow(act, sku, requestCode, listener, "");
    }

    /**
     * Launches the Play purchase screen for one SkuDetails. When the client is not ready, the
     * condition is only logged and the launch is still attempted. The response of
     * launchBillingFlow is only logged, and the real outcome arrives later in onPurchasesUpdated.
     */
    public void launchPurchaseFlow(Activity act, SkuDetails sku, OnIabPurchaseFinishedListener listener) {
        if(!mService.isReady()) {
            Timber.e("launchBillingFlow: BillingClient is not ready");
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .build();
        BillingResult result = mService.launchBillingFlow(act, billingFlowParams);
        Timber.d("launchBillingFlow: BillingResponse " + result.getResponseCode() + " " + result.getDebugMessage());
        // The listener is kept after the flow ends and is replaced only by the next launch, so
        // later purchase updates are also delivered to it.
        mPurchaseListener = listener;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null result is only logged; the pending purchase listener is not notified in this
        // case.
        if (billingResult == null) {
            Timber.e("onPurchasesUpdated: null BillingResult");
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Timber.d("onPurchasesUpdated: " + responseCode + " " + debugMessage);
        switch (responseCode) {
            case BillingResponseCode.OK:
                // An OK response with no purchase list is reported to the listener as -1002, "Null
                // data in IAB result".
                if (purchases == null) {
                    Timber.e("onPurchasesUpdated: null purchase list");
                    IabResult result = new IabResult(-1002, "Null data in IAB result");
                    if(mPurchaseListener != null) {
                        mPurchaseListener.onIabPurchaseFinished(result, null);
                    }
                    return;
                }
                logDebug("Successful obtained purchases");
                // Keeps only purchases whose signature verifies; an unverified purchase is
                // dropped, not reported separately. Example: three purchases with one bad
                // signature give a list of two, and the listener still gets OK.
                List<Purchase> verified = verifiedPurchases(purchases);
                // Fails with -1003 only when every purchase failed; an empty input list passes
                // through as success with an empty list.
                if (verified.isEmpty() && !purchases.isEmpty()) {
                    if (mPurchaseListener != null) {
                        mPurchaseListener.onIabPurchaseFinished(new IabResult(-1003, "Purchase signature verification failed"), null);
                    }
                    return;
                }
                // The listener is told before acknowledgement is requested, so it can act on a
                // purchase whose acknowledgement is still in flight.
                if (mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(new IabResult(BillingResponseCode.OK, "Success"), verified);
                }
                // Only verified purchases are acknowledged, so a purchase with a bad signature is
                // never acknowledged by this helper.
                processPurchases(verified);
                return;
            // Cancel, already owned and developer error map to the helper codes -1005, -1012 and
            // -1013. Any other code maps to -1008, and each of these calls passes a null purchase
            // list.
            case BillingResponseCode.USER_CANCELED:
                Timber.i("onPurchasesUpdated: User canceled the purchase");
                IabResult result = new IabResult(-1005, "User cancelled");
                if(mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(result, null);
                }
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Timber.i("onPurchasesUpdated: The user already owns this item");
                IabResult result2 = new IabResult(-1012, "Item already owned");
                if(mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(result2, null);
                }
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                Timber.e("onPurchasesUpdated: Developer error means that Google Play "
                        + "does not recognize the configuration. If you are just getting started, "
                        + "make sure you have configured the application correctly in the "
                        + "Google Play Console. The SKU product ID must match and the APK you "
                        + "are using must be signed with release keys.");
                IabResult result3 = new IabResult(-1013, "Developer error");
                if(mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(result3, null);
                }
                break;
            default:
                Timber.e("Unknown purchase error");
                IabResult result4 = new IabResult(-1008, "Unknown error");
                if(mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(result4, null);
                }
        }
    }

    /**
     * Filters in input order and skips null entries, logging one error for each rejected item; the
     * result may be empty but is never null.
     */
    private List<Purchase> verifiedPurchases(List<Purchase> purchases) {
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase != null && isSignatureValid(purchase)) {
                verified.add(purchase);
            } else {
                Timber.e("Purchase signature verification failed");
            }
        }
        return verified;
    }

    /**
     * Verifies the Play signature over the raw purchase JSON with SHA1withRSA and the configured
     * public key. It returns false, without throwing, when the key, the JSON or the signature is
     * empty, or when verification throws.
     */
    private boolean isSignatureValid(Purchase purchase) {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        if (StringUtils.isEmpty(mSignatureBase64) || StringUtils.isEmpty(signedData) || StringUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and rebuilt on every call; Base64.decode throws
            // IllegalArgumentException on malformed input, which the catch below turns into false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed bytes are the UTF-8 encoding of the original JSON string exactly as
            // received; reformatting it would break verification.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.e(e, "Purchase signature verification error");
            return false;
        }
    }

    /**
     * Asks Play to acknowledge each verified purchase in list order; the caller passes a list from
     * verifiedPurchases, so it is not null.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            Timber.d("processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Timber.d("processPurchases: with no purchases");
        }

        for (Purchase purchase : purchasesList) {
            handlePurchase(purchase);
        }
    }

    /**
     * Only PURCHASED, not yet acknowledged items are acknowledged; PENDING purchases are skipped
     * here and are handled when a later update reports them as purchased.
     */
    private void handlePurchase(Purchase purchase) {
        // Purchased items that are not yet acknowledged get acknowledged on Google Play.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken());
            }
        }
    }

    /**
     * Requests SUBS-type SkuDetails for the given subscription IDs and stores every returned
     * detail in inv before calling the listener. The listener is called exactly once for every
     * response code, always with inv, so purchases already added to inv still reach the caller
     * even when the details query fails. subscriptions must be non-null because it is copied into
     * the request list.
     */
    public void querySKUDetailsAsync(
            final Set<String> products,
            final Set<String> subscriptions,
            final QueryInventoryFinishedListener listener,
            final PurchasesInfo inv) {

        List<String> skuList = new ArrayList<>(subscriptions);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        // The lambda's first argument is a BillingResult despite its name; the callback can run on
        // another thread, after this method has returned.
        mService.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> {
            final String debugMessage = responseCode.getDebugMessage();
            switch (responseCode.getResponseCode()) {
                case BillingResponseCode.OK:
                    Timber.i("onSkuDetailsResponse: " + responseCode.getResponseCode() + " " + debugMessage);
                    int expectedSkuDetailsCount = subscriptions.size();
                    if (skuDetailsList == null) {
                        Timber.e("onSkuDetailsResponse: " +
                                "Expected " + expectedSkuDetailsCount + ", " +
                                "Found null SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    } else {
                        // The map counts distinct SKUs, so duplicate entries in the response do
                        // not inflate the count. Example: asking for 3 IDs and getting 2 logs
                        // "Expected 3, Found 2".
                        Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            inv.addSkuDetails(skuDetails);
                        }
                        final int skuDetailsCount = skuDetailsMap.size();
                        // A count mismatch is only logged; the query is still reported as OK with
                        // whatever details were found.
                        if (skuDetailsCount == expectedSkuDetailsCount) {
                            Timber.i("onSkuDetailsResponse: Found " + skuDetailsCount + " SkuDetails");
                        } else {
                            Timber.e("onSkuDetailsResponse: " +
                                    "Expected " + expectedSkuDetailsCount + ", " +
                                    "Found " + skuDetailsCount + " SkuDetails. " +
                                    "Check to see if the SKUs you requested are correctly published " +
                                    "in the Google Play Console.");
                        }
                    }
                    // An OK response reports success to the listener even when skuDetailsList was
                    // null.
                    listener.onQueryInventoryFinished(new IabResult(BillingResponseCode.OK, "Inventory refresh successful."), inv);
                    break;
                case BillingResponseCode.USER_CANCELED:
                    Timber.i("onSkuDetailsResponse: " + responseCode.getResponseCode() + " " + debugMessage);
                    listener.onQueryInventoryFinished(new IabResult(BillingResponseCode.USER_CANCELED, "Inventory refresh user cancelled."), inv);
                    break;
                // Every other response code, listed or not, is collapsed into
                // BillingResponseCode.ERROR for the listener.
                case BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingResponseCode.DEVELOPER_ERROR:
                case BillingResponseCode.ERROR:
                default:
                    Timber.e("onSkuDetailsResponse: " + responseCode.getResponseCode() + " " + debugMessage);
                    listener.onQueryInventoryFinished(new IabResult(BillingResponseCode.ERROR, "Inventory refresh error."), inv);
                    break;
            }
        });
    }

    /**
     * Queries owned subscriptions; if none are owned, checks the purchase history to detect
     * expired subscriptions. Then queries the SKU details of the subscriptions.
     */
    public void queryPurchasedAsync(
            final Set<String> products,
            final Set<String> subscriptions,
            final QueryInventoryFinishedListener listener)
            throws IllegalStateException, IabAsyncInProgressException {
        // Not being ready is only logged, and the synchronous queryPurchases call below still
        // runs. A fresh PurchasesInfo is built on each call and filled on both branches before
        // being handed on.
        if(!mService.isReady()) {
            Timber.e("queryPurchases: BillingClient is not ready");
        }
        Timber.d("queryPurchases: SUBS");
        final PurchasesInfo inv = new PurchasesInfo();

        // queryPurchases is synchronous and reads Play's local cache of currently owned
        // subscriptions.
        Purchase.PurchasesResult purchasesResult = mService.queryPurchases(BillingClient.SkuType.SUBS);
        // With no owned subscriptions, purchase history decides whether the user once had a
        // subscription. Any history entry marks inv as expired, which getSubscriptionStatus later
        // turns into status 3.
        if (purchasesResult == null || purchasesResult.getPurchasesList() == null || purchasesResult.getPurchasesList().isEmpty()) {
            mService.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
                    (responseCode, purchaseList) -> {
                        if (responseCode.getResponseCode() == BillingResponseCode.OK) {
                            Timber.d("purchaseList history");
                            if (purchaseList != null && !purchaseList.isEmpty()) {
                                inv.isSubscriptionsExpired = true;
                            }
                        } else {
                            Timber.e("queryPurchaseHistoryAsync error");
                        }
                        // Runs on both the OK and the error branch, so the listener is reached
                        // even when the history query fails; in that case inv is left not expired.
                        querySKUDetailsAsync(products, subscriptions, listener, inv);
                    });
        } else {
            // Owned subscriptions exist, so the expired flag is cleared even if older history
            // exists.
            inv.isSubscriptionsExpired = false;
            if (purchasesResult.getPurchasesList() == null) {
                Timber.i("queryPurchases: null purchase list");
            } else {
                // Only verified purchases go into inv and get acknowledged, so a forged entry
                // never shows up as owned.
                List<Purchase> verified = verifiedPurchases(purchasesResult.getPurchasesList());
                inv.addPurchases(verified);
                processPurchases(verified);
            }
            querySKUDetailsAsync(products, subscriptions, listener, inv);
        }
    }

    /**
     * Turns a Play response code or a helper code into a "code:text" string. Codes of -1000 or
     * lower index the helper table by -1000 - code. Example: -1003 gives index 3, "-1003:Purchase
     * signature verification failed"; -1012 gives index 12, beyond the 11 entries, so
     * "-1012:Unknown IAB Helper Error".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/" +
                "-1006:Unknown purchase response/" +
                "-1007:Missing token/" +
                "-1008:Unknown error/" +
                "-1009:Subscriptions not available/" +
                "-1010:Invalid consumption attempt").split("/");

        // The helper table starts at index 0 for -1000, so -1001 through -1010 map to indices 1
        // through 10.
        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return String.valueOf(code) + ":Unknown IAB Helper Error";
        } else {
            // Non-negative Play codes index the first table directly, so 5 gives "5:Developer
            // Error". Negative codes above -1000, such as -5, give "-5:Unknown", as does any code
            // of 9 or more.
            if (code < 0 || code >= iab_msgs.length)
                return String.valueOf(code) + ":Unknown";
            else
                return iab_msgs[code];
        }
    }


    /**
     * Package-private; logs at debug level only while mDebugLog is true, which is the default.
     */
    void logDebug(String msg) {
        if (mDebugLog) Timber.d(msg);
    }

    /**
     * Replaces &lt;product.*&gt; and &lt;currentSubscription.*&gt; placeholders with purchase info.
     * @param subject String with patterns to process.
     * @return String with patterns replaced.
     */
    public static String replacePurchasesInfo(String subject) {
        // Matches each <...> token without nested angle brackets. Tokens that are neither product
        // nor currentSubscription placeholders, and product placeholders with unknown properties,
        // are left in the text unchanged.
        Pattern re = Pattern.compile("<([^<>]+)>");
        Matcher matcher = re.matcher(subject);
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            return subject;
        }
        PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        PurchasesInfo info = NorranexApplication.getInstance().getPurchasesInfo();

        if (info == null || purchaseConfig == null) {
            return subject;
        }

        // Replacements are collected first and applied after matching, so the matcher always scans
        // the unmodified subject. A placeholder that appears twice maps to one key and is replaced
        // everywhere by String.replace.
        Map<String, String> replaces = new HashMap<>();
        while (matcher.find()) {
            String original = matcher.group(0);
            String placeholder = matcher.group(1);
            String[] split = placeholder.split("\\.");
            // The last dot-separated part is the property, and everything between "product" and it
            // is the SKU, so SKUs may contain dots. Example: <product.com.app.monthly.price>
            // yields SKU "com.app.monthly" and property "price"; <product.gold.name> yields "gold"
            // and "name"; <product.x> is skipped.
            if (original.startsWith("<product.")) {
                String subscription;
                String property;
                if (split.length > 3) {
                    subscription = StringUtils.join(Arrays.copyOfRange(split, 1, split.length - 1), ".");
                    property = split[split.length - 1];
                } else if (split.length == 3) {
                    subscription = split[1];
                    property = split[2];
                } else {
                    continue;
                }

                // When the SKU has no loaded details, the placeholder becomes a fixed apology text
                // whatever the property. price and localizedPrice both take getPrice,
                // subscriptionRate takes the SKU type, and purchaseDate and expirationDate become
                // empty.
                SkuDetails details = info.getSkuDetails(subscription);
                if (details != null) {
                    if ("price".equals(property)) {
                        replaces.put(original, details.getPrice());
                    } else if ("localizedPrice".equals(property)) {
                        replaces.put(original, details.getPrice());
                    } else if ("name".equals(property)) {
                        replaces.put(original, details.getTitle());
                    } else if ("description".equals(property)) {
                        replaces.put(original, details.getDescription());
                    } else if ("subscriptionRate".equals(property)) {
                        replaces.put(original, details.getType());
                    } else if ("purchaseDate".equals(property)) {
                        replaces.put(original, "");
                    } else if ("expirationDate".equals(property)) {
                        replaces.put(original, "");
                    }
                } else {
                    replaces.put(original, "I'm sorry but you do not have purchased products");
                }
            }

            // Uses only the first subscription after sorting by purchase state; with no
            // subscription purchases, every currentSubscription placeholder becomes a fixed
            // apology text.
            if (original.startsWith("<currentSubscription.")) {
                String property = split[1];

                ImmutableList<Purchase> purchases = getSubscriptions(info);
                if (purchases == null || purchases.isEmpty()) {
                    replaces.put(original, "I'm sorry but you do not have purchased subscriptions");
                    continue;
                }

                Purchase purchase = purchases.get(0);
                // we show only one
                String subscription = purchase.getSkus().get(0);

                SkuDetails details = info.getSkuDetails(subscription);
                // The end date is derived from the purchase time and the configured subscription
                // type, not read from Play. A "monthly" type adds one calendar month and any other
                // type adds one year. Calendar clamps the day, so a purchase on the 31st of a
                // month ends on the last day of a shorter following month.
                Calendar calendarFrom = Calendar.getInstance();
                calendarFrom.setTime(new Date(purchase.getPurchaseTime()));
                Calendar calendarTo = Calendar.getInstance();
                calendarTo.setTime(calendarFrom.getTime());

                PurchaseConfig.Subscription s = purchaseConfig.getSubscription(subscription);
                if (!"monthly".equals(s.getType())) {
                    calendarTo.add(Calendar.YEAR, 1);
                } else {
                    calendarTo.add(Calendar.MONTH, 1);
                }

                // Properties mirror the product branch, except that the dates are real and
                // formatted through DateTimeUtils as DATETIME.
                if ("price".equals(property)) {
                    replaces.put(original, details.getPrice());
                } else if ("localizedPrice".equals(property)) {
                    replaces.put(original, details.getPrice());
                } else if ("name".equals(property)) {
                    replaces.put(original, details.getTitle());
                } else if ("description".equals(property)) {
                    replaces.put(original, details.getDescription());
                } else if ("subscriptionRate".equals(property)) {
                    replaces.put(original, details.getType());
                } else if ("purchaseDate".equals(property)) {
                    replaces.put(original, DateTimeUtils.convertDateToLocalString(calendarFrom.getTime(), DataType.DATETIME));
                } else if ("expirationDate".equals(property)) {
                    replaces.put(original, DateTimeUtils.convertDateToLocalString(calendarTo.getTime(), DataType.DATETIME));
                }
            }
        }
        // Applies replacements in HashMap order; the order does not matter, because each key is a
        // full <...> token.
        String result = subject;
        for (Map.Entry<String, String> entry : replaces.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Timber.d("Replace: "+key+":"+value);
            result = result.replace(key, value);
        }
        return result;
    }

    /**
     * Returns the purchase state of the first subscription after sorting by state, -1 when there
     * is none, or 3 when there is none but inv was marked expired from purchase history. A null
     * info also gives -1.
     */
    static int getSubscriptionStatus(PurchasesInfo purchasesInfo) {
        if (purchasesInfo == null) {
            return -1;
        }
        ImmutableList<Purchase> purchases = getSubscriptions(purchasesInfo);
        int status = -1;
        if ((purchases != null) && (!purchases.isEmpty())) {
            status = purchases.get(0).getPurchaseState();
        }
        if ((status == -1) && (purchasesInfo.isSubscriptionsExpired)) {
            status = 3;
        }
        return status;
    }

    /**
     * Returns null when there are no purchases at all, but an empty list when purchases exist and
     * none is of type "subs"; callers have to check for both. The result is sorted by
     * SUBSCRIPTION_STATE_COMPARATOR.
     */
    private static ImmutableList<Purchase> getSubscriptions(final PurchasesInfo purchasesInfo) {
        if (purchasesInfo == null) {
            return null;
        }
        List<Purchase> allPurchases = purchasesInfo.getAllPurchases();
        if (allPurchases.isEmpty()) {
            return null;
        }
        return FluentIterable.from(allPurchases)
                .filter(new Predicate<Purchase>() {
                    @Override
                    public boolean apply(Purchase purchase) {
                        return purchase != null && "subs".equals(purchasesInfo.getPurchaseType(purchase));
                    }
                }).toSortedList(SUBSCRIPTION_STATE_COMPARATOR);
    }

    /**
     * True only when at least one purchase of the given type is in PURCHASED state in the app-wide
     * PurchasesInfo; pending purchases do not count.
     */
    private static boolean isPurchasedByType(final String type) {
        PurchasesInfo purchasesInfo = NorranexApplication.getInstance().getPurchasesInfo();
        if (purchasesInfo == null) {
            return false;
        }
        return  !FluentIterable.from(purchasesInfo.getAllPurchases())
                .filter(new Predicate<Purchase>() {
                    @Override
                    public boolean apply(Purchase purchase) {
                        return purchase != null
                                && type.equals(purchasesInfo.getPurchaseType(purchase))
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                    }
                }).isEmpty();
    }

    /**
     * Checks product IDs first and subscription IDs only on a miss; a null ID set counts as not
     * containing. purchaseConfig itself must be non-null.
     */
    public static boolean containsInPurchaseConfig(PurchaseConfig purchaseConfig, String id) {
        boolean contains = false;
        {
            Set<String> allProducts = purchaseConfig.getAllProductIds();
            if (allProducts != null) {
                contains = allProducts.contains(id);
            }
        }
        if (!contains) {
            Set<String> subscriptions = purchaseConfig.getAllSubscriptionIds();
            if (subscriptions != null) {
                contains = subscriptions.contains(id);
            }

        }
        return contains;
    }

    /**
     * Entitlement check on the cached PurchasesInfo only, with no call to Play.
     */
    public static boolean isSubscriptionPurchased() {
        return isPurchasedByType("subs");
    }

    /**
     * IAP counts as enabled only once a PurchasesInfo has been stored in the application.
     */
    public static boolean isEnabledIap() {
        PurchasesInfo info = NorranexApplication.getInstance().getPurchasesInfo();
        return info != null;
    }
    /**
     * Returns true when IAP is enabled, no subscription is purchased, and the user
     * is anonymous or no unexpired trial is active.
     */
    public static boolean isSubscriptionNotPurchasedAndTrialExpired() {
        return isEnabledIap() && !isSubscriptionPurchased() && (NorranexApplication.getInstance().getUserInfo().isAnonymous() || !isTrialEnabledAndNotExpired());
    }

    /**
     * Returns false when there is no app module, no app info, no IAP section or an inactive IAP
     * section; only an active IAP section is asked about its trial.
     */
    public static boolean isTrialEnabledAndExpired() {
        AppInfo appInfo = null;
        NorranexAppModule module = NorranexApplication.getInstance().getAppModule();
        if (module == null) {
            return false;
        }
        appInfo = module.getAppInfo();
        return isTrialEnabledAndExpired(appInfo);
    }

    /**
     * Not the complement of isTrialEnabledAndNotExpired: both return false when IAP is missing or
     * inactive.
     */
    public static boolean isTrialEnabledAndExpired(AppInfo appInfo) {
        AppInfo.IAP iap = appInfo == null ? null : appInfo.getIap();
        if (iap == null || !iap.isActive()) {
            return false;
        }
        return iap.isTrialExpired();
    }

    /**
     * Same lookup chain as isTrialEnabledAndExpired, and returns false at the same points.
     */
    public static boolean isTrialEnabledAndNotExpired() {
        AppInfo appInfo = null;
        NorranexAppModule module = NorranexApplication.getInstance().getAppModule();
        if (module == null) {
            return false;
        }
        appInfo = module.getAppInfo();
        return isTrialEnabledAndNotExpired(appInfo);
    }

    /**
     * Returns true only for an active IAP section whose trial has not expired.
     */
    public static boolean isTrialEnabledAndNotExpired(AppInfo appInfo) {
        AppInfo.IAP iap = appInfo == null ? null : appInfo.getIap();
        if (iap == null || !iap.isActive()) {
          return false;
        }
        return !iap.isTrialExpired();
    }

    /**
     * Same check as isSubscriptionPurchased, for one-time products of type "inapp".
     */
    public static boolean isAdRemovePurchased() {
        return isPurchasedByType("inapp");
    }

    /**
     * Builds the offer list for subscriptions the user does not currently own, keyed by the
     * configured subscription type rather than by SKU. Details whose SKU is not configured, or is
     * configured as unavailable, are skipped. Two SKUs with the same type share one key, so the
     * one iterated last wins. A PENDING purchase counts as not owned.
     */
    public Map<String, SkuDetails> subscriptionsNotOwnedUser(PurchasesInfo purchasesInfo, PurchaseConfig purchaseConfig) {
        Map<String, SkuDetails> subs = new HashMap<>();
        if(purchasesInfo == null ||purchaseConfig == null) {
            return subs;
        }
        Map<String, PurchaseConfig.Subscription> configSubs = purchaseConfig.getSubscriptions();
        if(configSubs == null || configSubs.isEmpty()) {
            return subs;
        }
        for(SkuDetails skuDetails: purchasesInfo.getAllSkuDetails()) {
            if(skuDetails == null) {
                continue;
            }
            String skuId = skuDetails.getSku();
            if (!configSubs.containsKey(skuId)) {
                continue;
            }
            PurchaseConfig.Subscription subscription = configSubs.get(skuId);
            if (!subscription.isAvailable()) {
                continue;
            }
            Purchase purchase = purchasesInfo.getPurchase(skuId);
            boolean notOwned = (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED);
            if(notOwned) {
                subs.put(subscription.getType(), skuDetails);
            }
        }
        return subs;
    }

    /**
     * Reads subscription and product IDs from the current config and runs the full owned-purchase,
     * history and SKU-details sequence. The result arrives through the listener.
     */
    public void updatePurchaseInfo(QueryInventoryFinishedListener listener) throws IllegalStateException, IabAsyncInProgressException {
        Set<String> subscriptions = null;
        Set<String> products = null;
        Config config = NorranexApplication.getConfig();
        if (config != null && config.getPurchaseConfig() != null) {
            PurchaseConfig purchaseConfig = config.getPurchaseConfig();
            subscriptions = purchaseConfig.getAllSubscriptionIds();
            products = purchaseConfig.getAllProductIds();
        }
        queryPurchasedAsync(products, subscriptions, listener);
    }

    /**
     * Fire-and-forget: the outcome is only logged, so a failed acknowledgement is not retried here
     * and is attempted again on the next query or update that sees the purchase unacknowledged.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Timber.d("acknowledgePurchase");
        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        mService.acknowledgePurchase(acknowledgePurchaseParams,
                billingResult -> {
                    Timber.d("acknowledgePurchase: " + billingResult.getResponseCode() +
                            " " + billingResult.getDebugMessage());
                });
    }

    /**
     * Checked exception declared by dispose and the purchase and query entry points.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
