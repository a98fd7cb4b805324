/*
 * Collects the store's answers in two maps keyed by SKU: purchases, where one purchase is filed
 * under each SKU it covers, and product details, which give each product's type. getPurchaseType
 * joins the two, looking a purchase's type up through its SKUs, so details must be added before a
 * type can be known.
 */
package com.solrafen.norranex.iap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store knows of the user's purchases: the purchases by product id and the details of the
 * products offered.
 */
public class PurchasesInfo {
    /**
     * True when the user had subscriptions in the past and owns none now.
     */
    public boolean isSubscriptionsExpired = false;

    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public void addPurchases(List<Purchase> newPurchases) {
        // A purchase covering several SKUs is stored under each, and a later purchase of the same
        // SKU replaces the earlier one.
        for (Purchase purchase : newPurchases) {
            for (String sku : purchase.getSkus()) {
                purchases.put(sku, purchase);
            }
        }
    }

    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public List<Purchase> getAllPurchases() {
        // A new list each call, so a purchase stored under two SKUs appears twice and callers can
        // change the list freely.
        return new ArrayList<>(purchases.values());
    }

    public Collection<SkuDetails> getAllSkuDetails() {
        // A live view of the details map, not a copy.
        return skuDetails.values();
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * "subs" or "inapp", from the details of the purchase's product; null when they are unknown.
     */
    public String getPurchaseType(Purchase purchase) {
        // The first SKU with known details decides; for a purchase of SKUs a and b where only b
        // has details, the type is b's.
        for (String sku : purchase.getSkus()) {
            SkuDetails details = skuDetails.get(sku);
            if (details != null) {
                return details.getType();
            }
        }
        return null;
    }

    public boolean isSubscriptionType(Purchase purchase) {
        // False when the type is unknown as well as for one-time products.
        return BillingClient.SkuType.SUBS.equals(getPurchaseType(purchase));
    }

    @Override
    public String toString() {
        return "PurchasesInfo{purchases=" + purchases.keySet() + ", skuDetails=" + skuDetails.keySet()
                + ", isSubscriptionsExpired=" + isSubscriptionsExpired + "}";
    }
}
