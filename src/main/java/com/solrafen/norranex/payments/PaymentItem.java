/*
 * Holds one item of a payment: the id and price are final and set by the constructor, while the
 * quantity and description can change afterwards.
 */
package com.solrafen.norranex.payments;

import java.math.BigDecimal;

/**
 * One line of a payment: the item, its unit price and quantity; setters return this for chaining.
 */
public class PaymentItem {
    private final String itemId;
    private final BigDecimal price;
    /**
     * Starts at 1, so an item added without setQuantity counts once.
     */
    private int quantity = 1;
    /**
     * Starts empty; the Stripe charge path leaves blank descriptions out of the joined
     * description.
     */
    private String description = "";

    public PaymentItem(String itemId, BigDecimal price) {
        this.itemId = itemId;
        this.price = price;
    }

    public String getItemId() {
        return itemId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public PaymentItem setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PaymentItem setDescription(String description) {
        this.description = description;
        return this;
    }
}
