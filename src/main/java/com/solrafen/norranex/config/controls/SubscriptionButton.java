/*
 * Holds the product id that a subscription button buys, as a string.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that buys the subscription with the given Google Play product id.
 */
public class SubscriptionButton extends NorranexButton {
    /**
     * Null after either constructor until setProductId is called.
     */
    private String productId;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private SubscriptionButton() {
    }

    public SubscriptionButton(NorranexButton button) {
        super(button);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
