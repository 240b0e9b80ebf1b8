/*
 * Lets a host application forward its attach, create and configuration-change callbacks into this
 * Application subclass. Each forwarded callback runs the framework's own handling, and the create
 * callback also tells the U2 SDK that the application has been created.
 */
package com.obvadex.union.impl;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.obvadex.union.link.ISdkApplication;
import com.u2.sdk.core.U2SDKDelegate;

public class EGameU2GameApplicationPlugin extends Application implements ISdkApplication {

    @Override
    public void onProxyAttachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onProxyCreate() {
        super.onCreate();
        U2SDKDelegate.get().onApplicationCreate(this);
    }

    @Override
    public void onProxyConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onApplicationPluginCreate(String appId) {

    }
}
