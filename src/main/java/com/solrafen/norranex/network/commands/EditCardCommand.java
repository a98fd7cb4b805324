/*
 * Builds the "editCard" request. The app and user ids come from the constructor. The card id,
 * expiry, holder name and six billing address parts come from chained setters, along with the
 * live-mode flag. build() writes them into the params map of the command from super.build(),
 * reading device type and id from Utils at build time.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.util.Map;

/**
 * Sends "editCard": the server changes the expiry, holder and billing address of a saved card.
 * Sent through NewNorranexRequestor, which returns the raw reply, so there is no response type.
 */
public class EditCardCommand extends BaseApiRequest {
    @Override
    public String getCommand() {
        return "editCard";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class EditCardRequestBuilder extends RequestBuilder<EditCardCommand> {
        /**
         * Required by the constructor and put without a null check; a null id is stored as a null
         * value.
         */
        private final String appDbId;
        private final String userId;
        /**
         * All String fields below start null and go through addNullableParam. Setters may be
         * called in any order, and a repeated call keeps the last value.
         */
        private String stripeCardId;
        private String expirationMonth;
        private String expirationYear;
        private String cardholderName;
        private String addressLine1;
        private String addressLine2;
        private String addressCity;
        private String addressState;
        private String addressCountry;
        private String addressZip;
        private boolean useLiveMode;

        public EditCardRequestBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        /**
         * Picks the saved card to change; it is sent as stripeCardId.
         */
        public EditCardRequestBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        /**
         * Month and year are Strings, sent as given with no range or format check here.
         */
        public EditCardRequestBuilder setExpirationMonth(String expirationMonth) {
            this.expirationMonth = expirationMonth;
            return this;
        }

        public EditCardRequestBuilder setExpirationYear(String expirationYear) {
            this.expirationYear = expirationYear;
            return this;
        }

        public EditCardRequestBuilder setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        /**
         * Each address part is a separate param, so the server gets them one by one under
         * addressLine1 through addressZip.
         */
        public EditCardRequestBuilder setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }

        public EditCardRequestBuilder setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }

        public EditCardRequestBuilder setAddressCity(String addressCity) {
            this.addressCity = addressCity;
            return this;
        }

        public EditCardRequestBuilder setAddressState(String addressState) {
            this.addressState = addressState;
            return this;
        }

        public EditCardRequestBuilder setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
            return this;
        }

        public EditCardRequestBuilder setAddressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        /**
         * Left false unless set; the flag is always put, as false when never set.
         */
        public EditCardRequestBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public EditCardCommand build() {
            EditCardCommand request = super.build();
            Map<String, Object> params = request.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            // Device type and id come from Utils when build() runs, not from the builder, so the
            // caller cannot override them here.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            addNullableParam("stripeCardId", stripeCardId, params);
            addNullableParam("expirationMonth", expirationMonth, params);
            addNullableParam("expirationYear", expirationYear, params);
            addNullableParam("cardholderName", cardholderName, params);
            addNullableParam("addressLine1", addressLine1, params);
            addNullableParam("addressLine2", addressLine2, params);
            addNullableParam("addressCity", addressCity, params);
            addNullableParam("addressState", addressState, params);
            addNullableParam("addressCountry", addressCountry, params);
            addNullableParam("addressZip", addressZip, params);
            // A boolean put directly, so it is never absent from params.
            params.put("useLiveMode", useLiveMode);
            return request;
        }

        @Override
        protected EditCardCommand createNewCommand() {
            return new EditCardCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
