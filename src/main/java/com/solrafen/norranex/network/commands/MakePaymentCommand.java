/*
 * Builds the makePayment request. The builder takes appDbId and userId at construction and
 * collects amounts, currency, token or card id, and shipping details through setters. In build it
 * adds the device type and id from Utils. Identifiers, item, total, description, currency and the
 * live-mode flag are always put. The token, card id, and the optional amounts and address are sent
 * only when they hold text.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.math.BigDecimal;
import java.util.Map;

public class MakePaymentCommand extends BaseApiRequest {
    @Override
    public String getCommand() {
        return "makePayment";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class MakePaymentRequestBuilder extends RequestBuilder<MakePaymentCommand> {
        private String appDbId;
        private String userId;
        private String itemId;
        private BigDecimal totalAmount;
        private String description;
        private String currency;
        private String stripeToken;
        private String stripeCardId;
        /**
         * Defaults to false and is always sent, so an unset flag still reaches the request as
         * false.
         */
        private boolean useLiveMode;
        /**
         * The subtotal, tax and shipping amounts are kept as caller-supplied strings and sent
         * unchanged, unlike totalAmount, which is rounded in build.
         */
        private String subtotal;
        private String taxAmount;
        private String shippingAmount;
        private String shippingAddress;

        /**
         * Neither argument is checked, and a null is put into params as it is.
         */
        public MakePaymentRequestBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public MakePaymentRequestBuilder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public MakePaymentRequestBuilder setItemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public MakePaymentRequestBuilder setTotalAmount(BigDecimal amount) {
            this.totalAmount = amount;
            return this;
        }

        public MakePaymentRequestBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public MakePaymentRequestBuilder setSubtotal(String subtotal) {
            this.subtotal = subtotal;
            return this;
        }

        public MakePaymentRequestBuilder setTax(String tax) {
            this.taxAmount = tax;
            return this;
        }

        public MakePaymentRequestBuilder setShipping(String shipping) {
            this.shippingAmount = shipping;
            return this;
        }

        public MakePaymentRequestBuilder setShippingAddress(String shippingAddress) {
            this.shippingAddress = shippingAddress;
            return this;
        }

        public MakePaymentRequestBuilder setStripeToken(String stripeToken) {
            this.stripeToken = stripeToken;
            return this;
        }

        public MakePaymentRequestBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public MakePaymentRequestBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public MakePaymentCommand build() {
            MakePaymentCommand request = super.build();
            Map<String, Object> params = request.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            // Device type and id come from Utils on each build, not from the builder.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("itemId", itemId);
            // totalAmount must be set, or setScale throws NullPointerException. It is rounded half
            // up to two places and written without an exponent: 12.345 becomes "12.35", 12.344
            // becomes "12.34", and 10 becomes "10.00".
            params.put("totalAmount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            params.put("description", description);
            params.put("currency", currency);
            params.put("useLiveMode", useLiveMode);
            // A null or empty token leaves the key out. Both the token and the card id are sent if
            // both are set.
            if (stripeToken != null && !stripeToken.isEmpty()) {
                params.put("stripeToken", stripeToken);
            }
            if (stripeCardId != null && !stripeCardId.isEmpty()) {
                params.put("stripeCardId", stripeCardId);
            }
            // The subtotal is sent under the key subtotalAmount. An empty string counts as absent,
            // but whitespace is still sent.
            if (subtotal != null && !subtotal.isEmpty()) {
                params.put("subtotalAmount", subtotal);
            }
            if (taxAmount != null && !taxAmount.isEmpty()) {
                params.put("taxAmount", taxAmount);
            }
            if (shippingAmount != null && !shippingAmount.isEmpty()) {
                params.put("shippingAmount", shippingAmount);
            }
            if (shippingAddress != null && !shippingAddress.isEmpty()) {
                params.put("shippingAddress", shippingAddress);
            }
            return request;
        }

        @Override
        protected MakePaymentCommand createNewCommand() {
            return new MakePaymentCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
