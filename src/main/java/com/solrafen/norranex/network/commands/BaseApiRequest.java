/*
 * Shared storage for commands: one params map the builders fill and an endpoint left null until a
 * builder sets it.
 */
package com.solrafen.norranex.network.commands;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseApiRequest<T> implements ApiRequest<T> {

    /**
     * Final and handed out live by getParams, so builders write into it directly; a second put
     * with the same key replaces the first.
     */
    private final Map<String, Object> params = new HashMap<>();
    private String apiEndpoint;

    @Override
    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }
}
