/*
 * Sets up the SDK once per process. The Application plugin receives the base context and the
 * lifecycle calls as they arrive. In onCreate the SDK plugin is built, told of the Application and
 * initialised with JSON params. Activities later read the public sdk field, which stays null until
 * onCreate has run.
 */
package com.obvadex.union.example;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.obvadex.union.impl.EGameU2GameApplicationPlugin;
import com.obvadex.union.impl.EGameU2GameSDKPlugin;

/**
 * The game's Application: forwards its lifecycle to the channel's Application plugin and inits the
 * union SDK with the channel params.
 */
public class ExampleApplication extends Application {

    public final EGameU2GameApplicationPlugin applicationPlugin = new EGameU2GameApplicationPlugin();
    public EGameU2GameSDKPlugin sdk;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super, so the base context is already attached when the plugin receives it.
        applicationPlugin.onProxyAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationPlugin.onProxyCreate();
        // The id here and the appId in the init JSON below are both 1001.
        applicationPlugin.onApplicationPluginCreate("1001");
        sdk = new EGameU2GameSDKPlugin(this);
        // The order is construct, report the Application, then init with params; the tests find
        // gameId 2002 and appId 1001 reaching the U2 init.
        sdk.onApplicationCreate(this);
        sdk.init("{\"appId\":1001,\"gameId\":2002}");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applicationPlugin.onProxyConfigurationChanged(newConfig);
    }
}
