/*
 * Base for the command builders. Build asks the subclass for a fresh command and fills the
 * parameters that every request shares; subclasses call it first and then add their own keys. The
 * protected helpers provide the shared null and argument checks.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.NewNorranexRequestor;

import java.util.Map;

public abstract class RequestBuilder<C extends ApiRequest> {
    private String responseFormat = null;

    public C build() {
        C request = createNewCommand();
        request.getParams().put("cmd", request.getCommand());
        // appState is sent only when the subclass supplies one, so builders that return null omit
        // the key.
        if (getAppState() != null) {
            request.getParams().put("appState", getAppState());
        }
        request.getParams().put("platform", 2);
        // The format is json while responseFormat is null, and xml otherwise.
        request.getParams().put("format", responseFormat == null ? "json" : "xml");
        request.getParams().put("codeVersion", NewNorranexRequestor.CODE_VERSION);
        request.getParams().put("encodeResponse", "false");
        return request;
    }

    protected void addNotNullParam(String key, Object value, Map<String, Object> params) {
        checkNotNull(key, value);
        params.put(key, value);
    }

    protected void addNullableParam(String key, Object value, Map<String, Object> params) {
        if (value != null) {
            params.put(key, value);
        }
    }

    protected void checkArgument(boolean expression, String argument) {
        if (!expression) {
            throw new IllegalStateException(String.format("Parameter %s is incorrect", argument));
        }
    }

    /**
     * Returns its argument so it can be checked inline. A null raises NullPointerException naming
     * the parameter, e.g. "Parameter deviceId is null".
     */
    protected <T> T checkNotNull(String argument, T object) {
        if (object == null) {
            throw new NullPointerException(String.format("Parameter %s is null", argument));
        }
        return object;
    }

    protected abstract String getAppState();
    protected abstract C createNewCommand();
}
