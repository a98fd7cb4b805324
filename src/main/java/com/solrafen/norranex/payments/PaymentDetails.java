/*
 * Holds a currency, an optional shipping address and a list of priced items, and works out
 * subtotal, shipping, tax and total from them. Callers add items, optionally set an address, then
 * call calculatePaymentAmount; subtotal and total stay null until that call. With no address,
 * shipping and tax are zero and the total equals the subtotal. With an address, the subtotal plus
 * the country and state go to a remote tax-and-shipping request, whose amounts fill the shipping
 * and tax fields before the total is summed. The two nested exceptions report missing items or an
 * empty address, and a failed remote call.
 */
package com.solrafen.norranex.payments;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.GetTaxAndShippingCommand;
import com.solrafen.norranex.values.SAddressInputValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PaymentDetails {

    private final String TAG = PaymentDetails.class.getSimpleName();

    private SAddressInputValue.Address shippingAddress;
    private String currencyCode;
    private String currencySymbol;
    private boolean useLiveMode;
    /**
     * Shipping and tax start at zero so calculateTotal can always add them, even when the remote
     * reply carries no "result" object.
     */
    private BigDecimal shippingAmount = BigDecimal.ZERO;
    private BigDecimal taxAmount = BigDecimal.ZERO;
    /**
     * The getter hands out this live list, so changes a caller makes to it are seen by the next
     * calculation.
     */
    private List<PaymentItem> paymentItems = new ArrayList<PaymentItem>();
    /**
     * Subtotal and total are null until calculatePaymentAmount runs.
     */
    private BigDecimal subtotal;
    private BigDecimal total;

    public PaymentDetails(String currencyCode, String currencySymbol, boolean liveMode) {
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
        this.useLiveMode = liveMode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isUseLiveMode() {
        return useLiveMode;
    }

    public BigDecimal getShippingAmount() {
        return shippingAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public List<PaymentItem> getPaymentItems() {
        return paymentItems;
    }

    /**
     * Appends to the existing items rather than replacing them, so two calls keep both batches.
     */
    public void setPaymentItems(List<PaymentItem> paymentItems) {
        this.paymentItems.addAll(paymentItems);
    }

    public void addPaymentItem(PaymentItem paymentItem){
        this.paymentItems.add(paymentItem);
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }
    public SAddressInputValue.Address getShippingAddress() {
        return shippingAddress;
    }

    /**
     * Returns this so calls can be chained. A null address means no shipping step, while a
     * non-null empty one makes calculatePaymentAmount throw.
     */
    public PaymentDetails setShippingAddress(SAddressInputValue.Address shippingAddress) {
        this.shippingAddress = shippingAddress;
        return this;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public BigDecimal getTotal() {
        return total;
    }


    /**
     * Example: items 2.50 x 2 and 1.00 x 1 give a subtotal of 6.00; with no address, shipping and
     * tax are reset to zero and the total is 6.00.
     */
    public void calculatePaymentAmount() throws InsufficientPaymentInfoException, IOException, WrongAddressException {
        if (getPaymentItems().size() == 0) {
            throw new PaymentDetails.InsufficientPaymentInfoException("Lacks payment items to calculate payment amount");
        }

        // Only a set but empty address is rejected; a null address skips shipping and tax
        // entirely.
        if (getShippingAddress() != null && getShippingAddress().isEmpty()) {
            throw new PaymentDetails.InsufficientPaymentInfoException("Lacks shipping address to calculate payment amount");
        }

        // The subtotal must be stored before the remote branch, because the request sends it as
        // the amount.
        subtotal = calculateSubtotal();
        if (getShippingAddress() == null) {
            // Resetting to zero clears amounts left by an earlier run that had an address.
            shippingAmount = BigDecimal.ZERO;
            taxAmount = BigDecimal.ZERO;
            total = calculateTotal();
        } else {
            calculateShippingAndTaxAmount();
        }
    }

    private BigDecimal calculateSubtotal() {
        BigDecimal s = BigDecimal.ZERO;
        for (PaymentItem item : getPaymentItems()) {
            // Each item adds price times quantity, so a quantity of 0 adds nothing; BigDecimal
            // keeps the sum exact.
            s = s.add(item.getPrice().multiply(new BigDecimal(item.getQuantity())));
        }
        return s;
    }

    private BigDecimal calculateTotal() {
        // Relies on subtotal having been set first, which calculatePaymentAmount does before
        // calling this.
        return getSubtotal().add(getTaxAmount()).add(getShippingAmount());
    }

    private void calculateShippingAndTaxAmount() throws IOException, WrongAddressException {
        NewNorranexRequestor newNorranexRequestor = NewNorranexRequestor.getSharedInstance();
        // The app id is sent to the request builder as its decimal string.
        long appId = NorranexApplication.getInstance().getAppModule().getAppId();

        SyncCallResult callResult = newNorranexRequestor.getTaxAndShippingAmount(
                new GetTaxAndShippingCommand.GetTaxAndShippingRequestBuilder(String.valueOf(appId))
                .setAmount(getSubtotal())
                .setCountryName(getShippingAddress().getCountry())
                .setStateName(getShippingAddress().getState()).build());

        // On error the total falls back to the subtotal, shipping and tax keep their previous
        // values, and the message is logged and rethrown as WrongAddressException.
        if (callResult.hasError()) {
            total = subtotal;
            Timber.e("on calculateShippingAndTaxAmount: " + callResult.errorMessage);
            throw new WrongAddressException(callResult.errorMessage);
        } else {
            // Gson's getAsJsonObject throws if the reply's top level is not a JSON object.
            JsonObject jsonObject = new JsonParser().parse(callResult.validResponse).getAsJsonObject();
            // Without a "result" key the shipping and tax stay as they were (zero on a first run),
            // so the total is the subtotal plus those.
            if (jsonObject != null && jsonObject.has("result")) {
                JsonObject result = jsonObject.getAsJsonObject("result");
                shippingAmount = result.get("shippingAmount").getAsBigDecimal();
                taxAmount = result.get("taxAmount").getAsBigDecimal();
            }
            total = calculateTotal();
        }
    }

    /**
     * Both exceptions are inner classes, so each instance is created from a PaymentDetails
     * instance, as calculatePaymentAmount does.
     */
    public class InsufficientPaymentInfoException extends Exception {
        public InsufficientPaymentInfoException(String msg) {
            super(msg);
        }
    }

    public class WrongAddressException extends Exception {
        public WrongAddressException(String message) {
            super(message);
        }
    }

}
