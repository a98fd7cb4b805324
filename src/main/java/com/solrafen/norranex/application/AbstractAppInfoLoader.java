/*
 * Loads app info as JSON from the server, using a command and requestor supplied by the subclass.
 * When the server yields nothing, it falls back to the copy stored in AppInfoCache under
 * getAppKey. A successful server load is written back to the cache, so the cache holds the last
 * good reply. Subclasses supply the JSON conversion in both directions, the command, the requestor
 * and the key.
 */
package com.solrafen.norranex.application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAppInfoCommand;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexClientException;

import java.io.IOException;

import timber.log.Timber;

public abstract class AbstractAppInfoLoader<T extends AppInfo> implements AppInfoLoader {

  private AppInfoCache appInfoCache = new AppInfoCache();

  /**
   * Only NorranexApiException propagates. Other network or parse failures make loadFromServer
   * return null, so the cached copy is used, and that copy may itself be null.
   */
  public T getAppInfo() throws NorranexApiException {
    T appInfo = loadFromServer();
    if (appInfo == null) {
      appInfo = loadFromCache();
    } else {
      cachedAppInfo(appInfo);
    }
    return appInfo;
  }

  protected T loadFromServer() throws NorranexApiException {
    T appInfo = null;
    try {
      GetAppInfoCommand command = createAppInfoCommand();
      String appInfoJson = getRequestor().getAppInfo(command);
      // getAsJsonObject throws IllegalStateException when the reply is not a JSON object; the
      // handler below catches it.
      JsonObject object = new JsonParser().parse(appInfoJson).getAsJsonObject();

      // If "info" is absent, this is null and no app info is parsed from the reply.
      final JsonObject jsonAppInfo = object.getAsJsonObject("info");

      if (jsonAppInfo != null) {
        appInfo = fromJson(jsonAppInfo.toString());
      }
    } catch (NorranexApiException e) {
      Timber.e(e);
      throw e;
    } catch (IOException | NorranexClientException e) {
      Timber.e(e);
    } catch (JsonParseException | IllegalStateException | ClassCastException e) {
      Timber.e(e);
    }
    return appInfo;
  }

  protected T loadFromCache() {
    String appInfoString = appInfoCache.load(getAppKey());
    if (appInfoString == null) {
      return null;
    }
    return fromJson(appInfoString);
  }

  protected void cachedAppInfo(T appInfo) {
    String appInfoString = toJson(appInfo);

    // A null serialization skips the store, so the previously cached value stays in place.
    if (appInfoString == null) {
      return;
    }

    appInfoCache.store(appInfoString, getAppKey());
  }

  public abstract GetAppInfoCommand createAppInfoCommand();

  protected abstract T fromJson(String json);

  protected abstract String toJson(T appInfo);

  protected abstract NewNorranexRequestor getRequestor();

  protected abstract String getAppKey();

  protected abstract UserLoginInfo getUserInfo();
}
