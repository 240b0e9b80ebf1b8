/*
 * Connects the example game's only Activity to the shared SDK plugin. It takes the plugin that
 * ExampleApplication built and installs three listeners that only log to the "Example" tag. It
 * then passes each lifecycle step to the plugin after Android's own. The tests and ExampleRun read
 * those log lines to see results, so the message texts are what they match.
 */
package com.obvadex.union.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obvadex.union.api.OnLoginListener;
import com.obvadex.union.api.OnLogoutListener;
import com.obvadex.union.api.OnPayListener;
import com.obvadex.union.api.UserInfo;
import com.obvadex.union.impl.EGameU2GameSDKPlugin;

/**
 * The game's Activity: forwards its lifecycle to the plugin and logs each result.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-private so that ExampleRun can filter the log by it.
     */
    static final String TAG = "Example";
    private EGameU2GameSDKPlugin sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application.onCreate runs before any Activity is created, so the plugin already exists
        // here, and every Activity instance shares it.
        sdk = ((ExampleApplication) getApplication()).sdk;
        // The listeners are installed before sdk.onCreate, so any result the plugin delivers from
        // then on finds them set.
        sdk.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                Log.i(TAG, "login success: userId=" + userInfo.getUserId() + " userName=" + userInfo.getUserName()
                        + " token=" + userInfo.getToken());
            }

            @Override
            public void onLoginFailed(String msg) {
                Log.i(TAG, "login failed: " + msg);
            }
        });
        sdk.setOnPayListener(new OnPayListener() {
            @Override
            public void onPaySuccess() {
                Log.i(TAG, "pay success");
            }

            @Override
            public void onPayFailed(String msg) {
                Log.i(TAG, "pay failed: " + msg);
            }
        });
        sdk.setOnLogoutListener(new OnLogoutListener() {
            @Override
            public void onLogout(Bundle bundle) {
                Log.i(TAG, "logout");
            }
        });
        // Called last, once all three listeners are in place.
        sdk.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk.onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop(this);
    }
}
