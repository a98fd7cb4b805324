/*
 * Picks which loader to build from the boolean resource customizableApp: true gives a customized
 * module with a custom info loader, and false gives a live module with a live info loader. In both
 * branches the module is built from the same context, requestor and load request, then wrapped by
 * an info loader, and both go to the loader. Callers get the raw AppLoader type either way.
 */
package com.solrafen.norranex.application;

import android.content.Context;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.live.CustomAppInfoLoader;
import com.solrafen.norranex.application.live.CustomizableAppLoader;
import com.solrafen.norranex.application.live.CustomizedAppModule;
import com.solrafen.norranex.application.live.LiveAppInfoLoader;
import com.solrafen.norranex.application.live.LiveAppLoader;
import com.solrafen.norranex.application.live.LiveAppModule;
import com.solrafen.norranex.network.NewNorranexRequestor;

public class AppLoaderFactoryImpl {

    public AppLoader create(Context context, NewNorranexRequestor requestor, AppLoadRequest appLoadRequest) {
        AppLoader result;
        // Read from resources at each call, so the choice is fixed per build or resource set
        // rather than passed in by callers.
        if(context.getResources().getBoolean(R.bool.customizableApp) ){
            CustomizedAppModule appModule = new CustomizedAppModule(context, requestor, appLoadRequest);
            CustomAppInfoLoader appInfoLoader = new CustomAppInfoLoader(appModule);
            result = new CustomizableAppLoader(appModule, appInfoLoader);
        }else {
            LiveAppModule appModule = new LiveAppModule(context, requestor, appLoadRequest);
            LiveAppInfoLoader appInfoLoader = new LiveAppInfoLoader(appModule);
            result = new LiveAppLoader(appModule, appInfoLoader);
        }
        return result;
    }
}
