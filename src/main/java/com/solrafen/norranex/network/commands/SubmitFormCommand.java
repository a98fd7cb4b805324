/*
 * Builds the submitForm request, whose reply is parsed as SubmitFormResponse. The command can be
 * made only through its builder, which takes the endpoint at construction and gathers app, form,
 * user and payload fields through setters. In build it checks the required fields and adds flags
 * and the device's current time zone offset. A missing appState, appDbId, appId, formId,
 * userReportType, data, requestId or deviceId throws NullPointerException.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.responses.SubmitFormResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SubmitFormCommand extends BaseApiRequest<SubmitFormResponse> {

    /**
     * Private, so instances come only from Builder.createNewCommand.
     */
    private SubmitFormCommand() {
    }

    @Override
    public Class<SubmitFormResponse> getResponseType() {
        return SubmitFormResponse.class;
    }

    @Override
    public String getCommand() {
        return "submitForm";
    }

    public static class Builder extends RequestBuilder<SubmitFormCommand> {
        private Integer appDbId;
        private String appId;
        private String formId;
        private String data;
        private boolean isSubscriber;
        private long appVersion;
        private boolean forceListOperation = false;
        /**
         * -1 is what gets sent when setUserId is never called.
         */
        private int userId = -1;
        private FormSubmitTaskRecord.UserChosenReportType userReportType;
        private String appState;
        private boolean isProduction;
        private String requestId;
        private String deviceId;
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setAppDbId(Integer appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setFormId(String formId) {
            this.formId = formId;
            return this;
        }

        public Builder setUserReportType(FormSubmitTaskRecord.UserChosenReportType userReportType) {
            this.userReportType = userReportType;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setSubscriber(boolean subscriber) {
            isSubscriber = subscriber;
            return this;
        }

        public Builder setAppVersion(long appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setAppState(String appState) {
            this.appState = appState;
            return this;
        }

        public Builder setForceListOperation(boolean forceListOperation) {
            this.forceListOperation = forceListOperation;
            return this;
        }

        public Builder setProduction(boolean production) {
            isProduction = production;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public SubmitFormCommand build() {
            SubmitFormCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            // Checked after the base build, which added appState only if it was non-null, so a
            // null here still aborts before any command is returned.
            checkNotNull("appState", appState);
            Map<String, Object> params = request.getParams();
            addNotNullParam("appDbId", appDbId, params);
            addNotNullParam("appId", appId, params);
            addNotNullParam("formId", formId, params);
            params.put("userId", userId);
            // Overwrites the codeVersion that the base build already put with the same constant,
            // so the value does not change.
            params.put("codeVersion", NewNorranexRequestor.CODE_VERSION);
            checkNotNull("userReportType", userReportType);
            // The report type is sent as its enum ordinal, so the number depends on declaration
            // order in UserChosenReportType. Reordering its constants changes the value sent.
            params.put("userReportType", userReportType.ordinal());
            addNotNullParam("data", data, params);
            // isSubscriber and appVersion are primitives and always sent, as false and 0 when
            // their setters are not called.
            params.put("isSubscriber", isSubscriber);
            params.put("appVersion", appVersion);
            addNotNullParam("requestId", requestId, params);
            addNotNullParam("deviceId", deviceId, params);

            // forcealo and production are added only when true. A false flag leaves the key out
            // rather than sending false.
            if (forceListOperation) {
                params.put("forcealo", true);
            }
            if (isProduction) {
                params.put("production", true);
            }
            // Formats the offset of the default time zone at the moment of build, so it follows
            // daylight-saving changes on that date. The pattern shows only the zone, with no date
            // or time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("ZZZZZ", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getDefault());
            params.put("timeOffset", dateFormat.format(new Date()));

            return request;
        }

        @Override
        protected SubmitFormCommand createNewCommand() {
            return new SubmitFormCommand();
        }

        @Override
        protected String getAppState() {
            return appState;
        }
    }
}
