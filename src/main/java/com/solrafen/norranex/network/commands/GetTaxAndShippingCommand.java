/*
 * Builds the getTaxAndShippingAmount request from an appDbId, an amount, and country and state
 * names, adding the device type and id read from Utils when build runs. No appState is sent,
 * because getAppState returns null and the base build skips that key.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.math.BigDecimal;
import java.util.Map;

public class GetTaxAndShippingCommand extends BaseApiRequest {
    @Override
    public String getCommand() {
        return "getTaxAndShippingAmount";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class GetTaxAndShippingRequestBuilder extends RequestBuilder<GetTaxAndShippingCommand> {
        private BigDecimal amount;
        private String countryName;
        private String stateName;
        private String appDbId;

        /**
         * appDbId is fixed at construction. The other fields stay null unless their setters are
         * called, and they are put into params as they are.
         */
        public GetTaxAndShippingRequestBuilder(String appDbId) {
            this.appDbId = appDbId;
        }

        public GetTaxAndShippingRequestBuilder setAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        public GetTaxAndShippingRequestBuilder setCountryName(String countryCode) {
            countryName = countryCode;
            return this;
        }

        public GetTaxAndShippingRequestBuilder setStateName(String stateCode) {
            stateName = stateCode;
            return this;
        }

        @Override
        public GetTaxAndShippingCommand build() {
            GetTaxAndShippingCommand request = super.build();
            Map<String, Object> params = request.getParams();
            params.put("appDbId", appDbId);
            // Read from Utils on each build, not from the builder.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            // The amount goes in as the BigDecimal itself, not as a string with a fixed scale.
            params.put("amount", amount);
            params.put("countryName", countryName);
            params.put("stateName", stateName);
            return request;
        }

        @Override
        protected GetTaxAndShippingCommand createNewCommand() {
            return new GetTaxAndShippingCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
