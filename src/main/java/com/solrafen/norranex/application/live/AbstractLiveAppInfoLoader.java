/*
 * Fills in the live-module parts of the shared app info loading. The requestor and the user both
 * come from the module given at construction. The request is built from the app id, the user id
 * and the device details, and the cache key joins the app id and the user id. loadAppInfo stores
 * the inherited getAppInfo result on the module, so the module changes only after a load that
 * returns normally.
 */
package com.solrafen.norranex.application.live;

import com.solrafen.norranex.application.AbstractAppInfoLoader;
import com.solrafen.norranex.application.AppInfo;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAppInfoCommand;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.utils.Utils;

/**
 * Loads the app info of a live module for its current user and sets it on the module.
 */
public abstract class AbstractLiveAppInfoLoader<T extends AppInfo> extends AbstractAppInfoLoader<T> {

    private final LiveAppModule<T> appModule;

    public AbstractLiveAppInfoLoader(LiveAppModule<T> appModule) {
        this.appModule = appModule;
    }

    @Override
    public void loadAppInfo() throws NorranexApiException {
        appModule.setAppInfo(getAppInfo());
    }

    @Override
    public GetAppInfoCommand createAppInfoCommand() {
        // getUserInfo() is used without a null check, so a stored user must exist before a command
        // is built.
        return new GetAppInfoCommand.Builder(getAppId())
                .setUserId(getUserInfo().getID())
                .setDeviceId(Utils.getDeviceId())
                .setDeviceType(Utils.getDeviceType())
                .build();
    }

    @Override
    protected NewNorranexRequestor getRequestor() {
        return appModule.getRequestor();
    }

    /**
     * "<appId>_<userId>", so each user of an app has its own cached app info.
     */
    @Override
    protected String getAppKey() {
        // For app 42 and user 7 the key is "42_7".
        return getAppId() + "_" + getUserInfo().getID();
    }

    @Override
    protected UserLoginInfo getUserInfo() {
        return appModule.getUserCredentialsProvider().getUserInfo();
    }

    protected LiveAppModule<T> getAppModule() {
        return appModule;
    }

    /**
     * Package-private and abstract, so only subclasses in this package can supply the app id.
     */
    abstract long getAppId();
}
