/*
 * Supplies Gson adapters for the data-source model. For each requested type it checks, in a fixed
 * order, whether the raw class is one of seven model types or a subtype of one, and returns a new
 * matching adapter. Only the DataSource adapter receives the Gson instance, which it uses to write
 * its nested parts.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceBindingSettings;
import com.solrafen.norranex.database.DataSourceCommonSettings;
import com.solrafen.norranex.database.DataSourceExternalDbSettings;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;
import com.solrafen.norranex.database.relationship.Relationship;

public class DataSourceTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // isAssignableFrom also matches subclasses, so a subclass request gets the base type's
        // adapter. If a class extends or implements more than one of these types, the first check
        // in this order wins.
        if (DataSource.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new DataSourceTypeAdapter(gson);
        }
        if (DataField.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new DataFieldTypeAdapter();
        }
        if (DataSourceCommonSettings.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new CommonSettingsTypeAdapter();
        }
        if (Relationship.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new RelationshipTypeAdapter();
        }
        if (DataSourceBindingSettings.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new BindingSettingsTypeAdapter();
        }
        if (DataSourceWebServiceSettings.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new WebServiceSettingsTypeAdapter();
        }
        if (DataSourceExternalDbSettings.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new ExternalDbSettingsTypeAdapter();
        }
        // Returning null tells Gson this factory does not handle the type, so Gson moves on to its
        // other factories.
        return null;
    }

}
