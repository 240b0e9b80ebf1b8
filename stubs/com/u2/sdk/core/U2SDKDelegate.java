/*
 * Stand-in for the EGame U2 SDK (a sign-in and billing service that no registry serves): it keeps
 * the signed-in account and answers through the registered callback. Pay answers unpaid unless a
 * test's own call sets it to paid. signIn and switchAccount play what the player does in the
 * SDK's own screens.
 */
package com.u2.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.u2.sdk.core.model.U2InitParams;
import com.u2.sdk.core.model.U2PayParams;

import org.json.JSONObject;

public class U2SDKDelegate {

    private static final String TAG = "U2SDK";
    private static final U2SDKDelegate instance = new U2SDKDelegate();

    private U2Callback callback;
    private boolean inited;
    private String account;
    private boolean paid;

    public static U2SDKDelegate get() {
        return instance;
    }

    public void registerCallback(U2Callback callback) {
        this.callback = callback;
    }

    public void requestInit(U2InitParams params, boolean debug) {
        Log.i(TAG, "requestInit gameId=" + params.gameId + " appId=" + params.appId);
        inited = params.gameId > 0 && params.appId > 0;
        callback.init(inited, inited ? "" : "gameId and appId must be above 0");
    }

    public void requestLogin(Activity activity) {
        if (!inited) {
            callback.login(false, null, null, null, "not inited");
        } else if (account == null) {
            callback.login(false, null, null, null, "no account signed in");
        } else {
            callback.login(true, account, String.valueOf(System.currentTimeMillis()), "adult", "");
        }
    }

    public void requestPay(Activity activity, U2PayParams params) {
        Log.i(TAG, "requestPay " + params);
        callback.pay(paid, paid ? "" : "unpaid");
    }

    public void updateRoleInfo(Activity activity, String roleId, String roleName, String roleLevel, String serverId,
            String serverName, String power, JSONObject extra) {
        Log.i(TAG, "updateRoleInfo roleId=" + roleId + " roleName=" + roleName + " roleLevel=" + roleLevel
                + " serverId=" + serverId + " serverName=" + serverName + " power=" + power + " extra=" + extra);
    }

    public void onApplicationCreate(Application application) {
        Log.i(TAG, "onApplicationCreate " + application.getPackageName());
    }

    public void onActivityCreate(Activity activity) {
        Log.i(TAG, "onActivityCreate " + activity);
    }

    public void onActivityResume(Activity activity) {
        Log.i(TAG, "onActivityResume " + activity);
    }

    public void onActivityRestart(Activity activity) {
        Log.i(TAG, "onActivityRestart " + activity);
    }

    public void onActivityStop() {
        Log.i(TAG, "onActivityStop");
    }

    /** The player signs in with an account name on the SDK's own screen. */
    public void signIn(String accountName) {
        account = accountName;
    }

    /** The player switches account on the SDK's own screen: the account is signed out. */
    public void switchAccount() {
        String old = account;
        account = null;
        callback.logout(old);
    }

    /** Only a test's own call sets the stand-in to paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
