/*
 * Connects the shared SDK plugin layer to the U2 SDK for activity lifecycle, initialization,
 * login, payment, role reporting and logout. onUSDKInit reads appId and gameId from the SDK params
 * JSON. doInitSdk later registers one callback that handles every U2 result and then passes those
 * ids to requestInit. A login before initialization has succeeded runs init with needLogin set, so
 * the init callback starts the login. A successful U2 login then goes through a server token check
 * on a worker thread before login success is reported, and a logout either goes to the registered
 * listener or restarts the app.
 */
package com.obvadex.union.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obvadex.union.api.PayInfo;
import com.obvadex.union.api.RoleInfo;
import com.obvadex.union.api.UserInfo;
import com.obvadex.union.link.AbsSdkPlugin;
import com.u2.sdk.core.U2Callback;
import com.u2.sdk.core.U2SDKDelegate;
import com.u2.sdk.core.model.U2InitParams;
import com.u2.sdk.core.model.U2PayParams;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class EGameU2GameSDKPlugin extends AbsSdkPlugin {

    /**
     * 媒体id
     */
    private int appId = 0;

    /**
     * 游戏id
     */
    private int gameId = 0;
    /**
     * 是否初始化
     */
    private boolean isInited = false;

    /**
     * Cached from the last RoleInfo passed to updateRoleInfo; each is "" when that value was null
     * or empty.
     */
    private String roleId = "";
    private String roleName = "";
    private String serverId = "";
    private String serverName = "";
    private String roleLevel = "";

    public EGameU2GameSDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {

    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);

        U2SDKDelegate.get().onActivityCreate(activity);
        // isInited turns true only in the init callback, so until a U2 init succeeds each activity
        // creation requests init again, without login.
        if (!isInited) {
            doInitSdk(activity, false);
        }
    }


    @Override
    public void onUSDKInit() {
        super.onUSDKInit();

        //解析sdkparams
        String sdkparams = getSDKParams();
        try {
            JSONObject params = new JSONObject(sdkparams);
            // optInt yields 0 for a missing or unconvertible key; on malformed JSON both ids keep
            // their previous values, which start at 0.
            appId = params.optInt("appId");
            gameId = params.optInt("gameId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doInitSdk(final Activity activity, final boolean needLogin) {
        // The callback is registered before requestInit so the init result can reach it; its
        // login, logout and pay branches serve all later U2 requests.
        U2SDKDelegate.get().registerCallback(new U2Callback() {
            @Override
            public void init(boolean success, String msg) {
                if (success) {
                    isInited = true;
                    // needLogin is true only when login() found the SDK uninitialized, so the
                    // pending login starts as soon as init succeeds.
                    if (needLogin) {
                        doLogin(activity);
                    }
                } else {
                    Log.i("egsdk", "初始化异常 " + msg);
                }
            }

            @Override
            public void login(boolean success, String username, String token, String realNameType, String msg) {
                if (success) {
                    // The U2 login is not reported as success yet; tokenCheck first has the game
                    // server verify the username and token.
                    tokenCheck(username, token);
                } else {
                    notifyLoginFailed("登录失败." + msg);
                }
            }

            @Override
            public void logout(String username) {
                // With a logout listener the game handles logout itself and gets an empty Bundle;
                // otherwise the whole app is restarted.
                if (getOnLogoutListener() != null) {
                    getOnLogoutListener().onLogout(new Bundle());
                } else {
                    restartApp(activity);
                }
            }

            @Override
            public void pay(boolean isSuccess, final String msg) {
                if (isSuccess) {
                    notifyPaySuccess();
                } else {
                    notifyPayFailed("支付失败. " + msg);
                }
            }
        });

        // The constructor takes gameId first, then appId; both are 0 when onUSDKInit has not
        // parsed them.
        U2InitParams initParams = new U2InitParams(gameId, appId);
        U2SDKDelegate.get().requestInit(initParams, false);
    }


    /**
     * The value passed as logintime is the token from the U2 login callback, sent to the server
     * under the "logintime" key. tokenVerify returns its response directly, so the check runs on
     * its own thread rather than the caller's.
     */
    private void tokenCheck(final String username, final String logintime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userid = createUniqueKey(username);

                    Hashtable<String, Object> params = new Hashtable<>();
                    params.put("username", username);
                    params.put("logintime", logintime);
                    Activity activity = getCurrentActivity();
                    TokenVerifyResponse resp = tokenVerify(activity, userid, params);

                    // A null response, a rejected response and any exception each end in
                    // notifyLoginFailed; only an accepted response sets the current user.
                    if (resp != null) {
                        if (resp.isSuccess()) { //后端服务器验证成功
                            UserInfo userInfo = createUsdkUserInfo(resp);
                            setCurrentUser(userInfo);
                            notifyLoginSuccess(userInfo);
                        } else {
                            showMsg(resp.getRespMsg());
                            notifyLoginFailed(resp.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败...");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败.." + e.getMessage());
                }
            }
        }).start();
    }


    @Override
    public void login(final Activity activity) {
        // Before a successful init, login starts init with needLogin true, and the login request
        // is then made from the init callback.
        if (!isInited) {
            doInitSdk(activity, true);
        } else {
            doLogin(activity);
        }
    }

    private void doLogin(Activity activity) {
        U2SDKDelegate.get().requestLogin(activity);
    }

    @Override
    public void pay(final Activity activity, PayInfo payInfo) {

        // serverPayData is a JSON object from the game server whose fields map onto U2PayParams.
        final String serverPayData = payInfo.getServerPayData();
        // An empty serverPayData fails the pay at once.
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("支付失败.");
            return;
        }
        try {
            JSONObject payData = new JSONObject(serverPayData);
            // Missing fields default to empty strings, money to "0" and productname to the PayInfo
            // product name. Example: {"money":"6","roleid":"r1"} gives money "6", roleid "r1",
            // serverid "" and productname taken from payInfo.
            final String money = payData.optString("money", "0");
            final String roleid = payData.optString("roleid", "");
            final String serverid = payData.optString("serverid", "");
            final String productname = payData.optString("productname", payInfo.getProductName());
            final String productdesc = payData.optString("productdesc", "");
            final String attach = payData.optString("attach", "");

            U2PayParams payParams = new U2PayParams(roleid, money, serverid, productname, productdesc, attach);
            U2SDKDelegate.get().requestPay(activity, payParams);
        } catch (Exception e) {
            e.printStackTrace();
            notifyPayFailed("支付失败." + e.getMessage());
        }
    }

    /**
     * Creating a role, entering the game and changing role info all push the same full role
     * snapshot to U2 through updateRoleInfo.
     */
    @Override
    public void onCreateRole(RoleInfo roleInfo) {
        super.onCreateRole(roleInfo);
        updateRoleInfo(roleInfo);
    }

    @Override
    public void onEnterGame(RoleInfo roleInfo) {
        super.onEnterGame(roleInfo);
        updateRoleInfo(roleInfo);
    }

    @Override
    public void onRoleInfoChange(RoleInfo roleInfo) {
        super.onRoleInfoChange(roleInfo);
        updateRoleInfo(roleInfo);
    }

    private void updateRoleInfo(RoleInfo roleInfo) {

        roleId = TextUtils.isEmpty(roleInfo.getRoleId()) ? "" : roleInfo.getRoleId();
        roleName = TextUtils.isEmpty(roleInfo.getRoleName()) ? "" : roleInfo.getRoleName();

        serverId = TextUtils.isEmpty(roleInfo.getServerId()) ? "" : roleInfo.getServerId();
        serverName = TextUtils.isEmpty(roleInfo.getServerName()) ? "" : roleInfo.getServerName();

        roleLevel = TextUtils.isEmpty(roleInfo.getRoleLevel()) ? "" : roleInfo.getRoleLevel();
        // Power is always sent as an empty string, and the extra data as an empty JSON object.
        String power = "";

        Activity activity = getCurrentActivity();

        JSONObject jsonObject = new JSONObject();
        U2SDKDelegate.get().updateRoleInfo(activity, roleId, roleName, roleLevel, serverId, serverName, power, jsonObject);
    }

    @Override
    public void onResume(Activity activity) {
        // The U2 SDK is notified before the base plugin for resume, restart and stop.
        U2SDKDelegate.get().onActivityResume(activity);
        super.onResume(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        U2SDKDelegate.get().onActivityRestart(activity);
        super.onRestart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        U2SDKDelegate.get().onActivityStop();
        super.onStop(activity);
    }

    private void restartApp(final Activity activity) {
        //提示重新启动App
        Toast.makeText(mContext, "切换账号成功，正在重新启动游戏...",
                Toast.LENGTH_LONG).show();
        // After 1.5 s the launch activity is started with CLEAR_TOP, every activity is finished
        // and the process is killed, so the game starts fresh under the switched account.
        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                //finish all activitys and suicide.
                finishAllActivitys();
                killProcess();
            }
        }, 1500L);
    }

}
