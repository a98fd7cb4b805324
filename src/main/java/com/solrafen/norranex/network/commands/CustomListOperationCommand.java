/*
 * Builds the "listOperation" request that runs a named data-source operation. A caller sets values
 * through the chained Builder setters and calls build() once. build() takes the command returned
 * by super.build() and copies every builder field into its params map under the server's key
 * names.
 */
package com.solrafen.norranex.network.commands;

import java.util.Map;

/**
 * Sends a custom data-source command: a "listOperation" whose operation is the command named in
 * the form action, with the row's values as the set clause and the form inputs as the input
 * clause. The reply is read by the caller.
 */
public class CustomListOperationCommand extends BaseApiRequest {
    /**
     * The command is always "listOperation"; the actual operation name travels in the "operation"
     * param.
     */
    @Override
    public String getCommand() {
        return "listOperation";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder extends RequestBuilder<CustomListOperationCommand> {
        private final String command;
        /**
         * The three ids are ints put straight into params, so an id never set goes out as 0; for
         * example, a Builder given only setUserId(7) sends appDbId=0 and datasourceId=0.
         */
        private int userId;
        private int appDbId;
        private int dataSourceId;
        private String setClause;
        private String inputClause;
        private String deviceId;
        private String userInfo;

        public Builder(String command) {
            this.command = command;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppDbId(int appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setDataSourceId(int dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        /**
         * JSON object text of field values.
         */
        public Builder setSetClause(String setClause) {
            this.setClause = setClause;
            return this;
        }

        /**
         * JSON object text of the form's input values.
         */
        public Builder setInputClause(String inputClause) {
            this.inputClause = inputClause;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * JSON object text describing the user, as the other list operations send it.
         */
        public Builder setUserInfo(String userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        @Override
        public CustomListOperationCommand build() {
            // super.build() gives the command whose params map is filled below; build() returns
            // that same object.
            CustomListOperationCommand request = super.build();
            Map<String, Object> params = request.getParams();
            addNotNullParam("operation", command, params);
            params.put("userId", userId);
            params.put("appDbId", appDbId);
            // The key is "datasourceId" with a lower-case s, unlike the field name; the server key
            // must stay as written.
            params.put("datasourceId", dataSourceId);
            addNullableParam("setClause", setClause, params);
            addNullableParam("inputClause", inputClause, params);
            addNullableParam("deviceId", deviceId, params);
            // userInfo goes out under the key "info".
            addNullableParam("info", userInfo, params);
            return request;
        }

        @Override
        protected CustomListOperationCommand createNewCommand() {
            return new CustomListOperationCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
