/*
 * Gson factory that hands an EmptyResponseAdapter to EmptyResponse and every type derived from it.
 * All other types are left to Gson.
 */
package com.solrafen.norranex.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.json.adapters.network.EmptyResponseAdapter;
import com.solrafen.norranex.network.responses.EmptyResponse;

/**
 * API calls whose response body carries nothing the app reads get an EmptyResponse.
 */
public class EmptyAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The check uses isAssignableFrom, so subclasses of EmptyResponse match too, unlike the
        // exact class checks made elsewhere.
        if (EmptyResponse.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new EmptyResponseAdapter();
        }
        return null;
    }
}
