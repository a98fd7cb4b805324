/*
 * Filled through its setters, then queried by SKU: getSubscription finds one subscription's entry
 * and the two id sets list every configured SKU of each kind. Subscriptions and products live in
 * maps keyed by SKU, so a SKU given twice keeps only its last entry.
 */
package com.solrafen.norranex.iap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * In-app purchase settings of the app: the subscriptions and the ad-removal products, keyed by SKU,
 * with the free-submission limits and the trial contacts.
 */
public class PurchaseConfig {

    private Integer maxFreeSubmissions;
    private String freeSubmissionRate;
    private boolean enforceRegistration;
    /**
     * Both maps start empty rather than null, so lookups and id sets work before any setter runs.
     */
    private Map<String, Subscription> subscriptions = new HashMap<>();
    private Map<String, Product> products = new HashMap<>();
    private String phone;
    private String email;

    public void setMaxFreeSubmissions(Integer maxFreeSubmissions) {
        this.maxFreeSubmissions = maxFreeSubmissions;
    }

    public void setFreeSubmissionRate(String freeSubmissionRate) {
        this.freeSubmissionRate = freeSubmissionRate;
    }

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public void setEnforceRegistration(boolean enforceRegistration) {
        this.enforceRegistration = enforceRegistration;
    }

    public Map<String, Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Replaces the whole map rather than merging; the map passed in is kept and read directly, so
     * later changes made to it show through here.
     */
    public void setSubscriptions(Map<String, Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setProducts(Map<String, Product> products) {
        this.products = products;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Null when the SKU is not a configured subscription.
     */
    public Subscription getSubscription(String sku) {
        return subscriptions.get(sku);
    }

    /**
     * A live key view of the map: it follows later changes, and removing an id from it removes
     * that subscription.
     */
    public Set<String> getAllSubscriptionIds() {
        return subscriptions.keySet();
    }

    /**
     * Also a live view, of the product map.
     */
    public Set<String> getAllProductIds() {
        return products.keySet();
    }

    /**
     * A subscription SKU; type is "monthly" or "yearly". Only the first SKU of each configured
     * product is offered (available); the others are still recognised as purchases.
     */
    public static class Subscription {
        private final String type;
        private final String sku;
        /**
         * False for every SKU of a product after its first; such SKUs are still kept so their
         * purchases are recognised.
         */
        private final boolean available;

        public Subscription(String type, String sku, boolean available) {
            this.type = type;
            this.sku = sku;
            this.available = available;
        }

        public String getType() {
            return type;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /**
     * A one-time (ad removal) product SKU; only the first one listed is offered.
     */
    public static class Product {
        private final String sku;
        private final boolean available;

        public Product(String sku, boolean available) {
            this.sku = sku;
            this.available = available;
        }
    }
}
