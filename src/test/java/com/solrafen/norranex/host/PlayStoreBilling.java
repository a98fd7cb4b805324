/*
 * Answers the billing library's binder calls as IInAppBillingService would. install registers the
 * store package, a service resolvable for ACTION, and this binder as what binding that intent
 * yields. The library's calls then arrive in onTransact, which checks the interface token and
 * writes a fixed reply for each transaction code.
 */
package com.solrafen.norranex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

/**
 * Stands in for the Play Store's billing service on the device, for the Play Billing library (4.0.0) the app
 * uses: the library binds the service by the implicit intent "com.android.vending.billing.InAppBillingService.BIND"
 * in package "com.android.vending" and talks to it through the IInAppBillingService binder interface. This one
 * answers as the store does for a user who has bought nothing: billing is supported (isBillingSupported and
 * isBillingSupportedExtraParams answer OK), the purchase queries (getPurchases, getPurchasesExtraParams,
 * getPurchaseHistory) answer OK with an empty list, the product queries (getSkuDetails and its extra-params form)
 * OK with no products, and every other call (buy, acknowledge, consume...) with ERROR. Nothing is ever sold here,
 * so the app's purchase check finds nothing paid.
 */
public final class PlayStoreBilling extends Binder {

    static final String PACKAGE = "com.android.vending";
    static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * The interface token written first in every request; onTransact checks it before answering.
     */
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    // Transaction codes of IInAppBillingService the library calls for setup and for queries.
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_SKU_DETAILS = 2;
    private static final int GET_PURCHASES = 4;
    private static final int GET_PURCHASE_HISTORY = 9;
    private static final int IS_BILLING_SUPPORTED_EXTRA_PARAMS = 10;
    private static final int GET_PURCHASES_EXTRA_PARAMS = 11;
    private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
    /** The one call of the interface besides those two that answers a plain int (consumePurchase). */
    private static final int CONSUME_PURCHASE = 5;

    /**
     * Response codes sent back either as a plain int or in the RESPONSE_CODE entry of the reply
     * bundle.
     */
    private static final int OK = 0;
    private static final int ERROR = 6;

    /** Makes the service present on the device: the store's package, its service resolvable for the intent, bindable. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // Package, service and intent filter are all registered, so that resolving ACTION in the
        // store's package yields this component.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = PACKAGE;
        packages.installPackage(store);
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(ACTION));
        // Keyed by the library's intent, so that the app's own services keep their binders.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE).setComponent(service), service,
                new PlayStoreBilling());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Parcel.enforceInterface throws SecurityException when the caller wrote another token, so
        // a call meant for another interface is refused.
        data.enforceInterface(DESCRIPTOR);
        // Every reply begins with the no-exception marker, which an AIDL proxy reads before the
        // result.
        reply.writeNoException();
        switch (code) {
            case IS_BILLING_SUPPORTED:
            case IS_BILLING_SUPPORTED_EXTRA_PARAMS:
                reply.writeInt(OK);
                return true;
            case CONSUME_PURCHASE:
                reply.writeInt(ERROR);
                return true;
            case GET_PURCHASES:
            case GET_PURCHASES_EXTRA_PARAMS:
            // Three parallel lists, all empty, so the owned items, their data and their signatures
            // all have length zero.
            case GET_PURCHASE_HISTORY: {
                Bundle none = answer(OK);
                none.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
                none.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                none.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
                write(reply, none);
                return true;
            }
            case GET_SKU_DETAILS:
            case GET_SKU_DETAILS_EXTRA_PARAMS: {
                Bundle none = answer(OK);
                none.putStringArrayList("DETAILS_LIST", new ArrayList<>());
                write(reply, none);
                return true;
            }
            // Any other code, buy and acknowledge among them, gets a bundle whose RESPONSE_CODE is
            // ERROR.
            default:
                write(reply, answer(ERROR));
                return true;
        }
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    private static void write(Parcel reply, Bundle bundle) {
        // A non-null Parcelable result is marshalled as the int 1 followed by its contents; a 0
        // alone would mean null.
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}
