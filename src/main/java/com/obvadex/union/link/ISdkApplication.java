/*
 * Application hooks in the order ExampleApplication calls them: attach the base context, create,
 * then create the plugin with the app id. Configuration changes can arrive at any time after that.
 */
package com.obvadex.union.link;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The Application plugin of a channel: the game's Application forwards its lifecycle through it.
 */
public interface ISdkApplication {

    void onProxyAttachBaseContext(Context base);

    void onProxyCreate();

    void onProxyConfigurationChanged(Configuration newConfig);

    void onApplicationPluginCreate(String appId);
}
