/*
 * Holds the state that every channel plugin shares, plus the API the game calls. Subclasses
 * implement login and pay and report back through the notify methods. These post to the main
 * looper, so listeners run on the main thread whichever thread reports. Activities are tracked as
 * the game forwards onCreate and onResume, which lets a subclass reach the current one or finish
 * them all. tokenVerify is a blocking form POST to SdkConfig.verifyUrl, and createUsdkUserInfo
 * turns its answer into a UserInfo.
 */
package com.obvadex.union.link;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obvadex.union.api.OnLoginListener;
import com.obvadex.union.api.OnLogoutListener;
import com.obvadex.union.api.OnPayListener;
import com.obvadex.union.api.PayInfo;
import com.obvadex.union.api.RoleInfo;
import com.obvadex.union.api.UserInfo;
import com.obvadex.union.config.SdkConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the channel plugins and the API the game calls. The game forwards its lifecycle to the
 * hooks; listener results are delivered on the main thread.
 */
public abstract class AbsSdkPlugin {

    protected Context mContext;

    /**
     * Bound to the main looper at construction, so posts from any thread run on the main thread,
     * in order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds every Activity passed to onCreate until finishAllActivitys clears the list.
     */
    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;
    private UserInfo currentUser;
    /**
     * Null until init is called.
     */
    private String sdkParams;

    private OnLoginListener onLoginListener;
    private OnPayListener onPayListener;
    private OnLogoutListener onLogoutListener;

    public AbsSdkPlugin(Context context) {
        mContext = context;
    }

    /**
     * The union init, called once by the game with the channel params.
     */
    public void init(String sdkParams) {
        // The params are stored before the hook runs, so onUSDKInit can read them through
        // getSDKParams. A second call replaces the params and runs the hook again.
        this.sdkParams = sdkParams;
        onUSDKInit();
    }

    public String getSDKParams() {
        return sdkParams;
    }

    public void onApplicationCreate(Application application) {
    }

    public void onCreate(Activity activity) {
        // This Activity becomes current at once and is remembered for finishAllActivitys; onResume
        // then moves "current" to whichever Activity resumed last.
        currentActivity = activity;
        activities.add(activity);
    }

    public void onResume(Activity activity) {
        currentActivity = activity;
    }

    public void onRestart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    /**
     * Subclass hook that init runs after storing the params; it is empty here, as are the other
     * lifecycle and role hooks.
     */
    public void onUSDKInit() {
    }

    public void onCreateRole(RoleInfo roleInfo) {
    }

    public void onEnterGame(RoleInfo roleInfo) {
    }

    public void onRoleInfoChange(RoleInfo roleInfo) {
    }

    public abstract void login(Activity activity);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public void setOnLoginListener(OnLoginListener listener) {
        onLoginListener = listener;
    }

    public void setOnPayListener(OnPayListener listener) {
        onPayListener = listener;
    }

    public void setOnLogoutListener(OnLogoutListener listener) {
        onLogoutListener = listener;
    }

    public OnLogoutListener getOnLogoutListener() {
        return onLogoutListener;
    }

    protected void notifyLoginSuccess(final UserInfo userInfo) {
        // The listener is read when the Runnable runs, not when it is posted. A listener set in
        // between therefore gets the result, and a null one drops it silently. The same holds for
        // the other three notify methods.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onLoginListener != null) {
                    onLoginListener.onLoginSuccess(userInfo);
                }
            }
        });
    }

    protected void notifyLoginFailed(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onLoginListener != null) {
                    onLoginListener.onLoginFailed(msg);
                }
            }
        });
    }

    protected void notifyPaySuccess() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onPayListener != null) {
                    onPayListener.onPaySuccess();
                }
            }
        });
    }

    protected void notifyPayFailed(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onPayListener != null) {
                    onPayListener.onPayFailed(msg);
                }
            }
        });
    }

    protected void setCurrentUser(UserInfo userInfo) {
        currentUser = userInfo;
    }

    protected Activity getCurrentActivity() {
        return currentActivity;
    }

    protected void showMsg(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Shown from the main thread, using the Context the plugin was constructed with.
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        // Returns at once; the runnable runs later on the main thread.
        mainHandler.postDelayed(runnable, delayMillis);
    }

    protected void finishAllActivitys() {
        // Calls finish on every tracked Activity, including ones that already finished, then
        // forgets them all, so a second call does nothing.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    protected void killProcess() {
        // On a device this ends the app's own process; under Robolectric the kill is only
        // recorded, which the tests check.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The union user id of a channel account: the lower-case MD5 hex of its username.
     */
    protected String createUniqueKey(String username) throws NoSuchAlgorithmException {
        // getBytes uses the platform default charset, so a non-ASCII name hashes as that charset
        // encodes it; a null name throws.
        byte[] digest = MessageDigest.getInstance("MD5").digest(username.getBytes());
        // Signum 1 keeps the value positive, and %032x pads with leading zeros. For example, a
        // digest whose first byte is 0x0a would otherwise print only 31 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * POSTs userid and the params to the union server's token check. Returns null unless it answers
     * HTTP 200.
     */
    protected TokenVerifyResponse tokenVerify(Activity activity, String userid, Hashtable<String, Object> params)
            throws IOException, JSONException {
        // Builds an x-www-form-urlencoded body. For userid "a b" and params {username=p1} it gives
        // "userid=a+b&username=p1". Hashtable order is unspecified, so the param order after
        // userid may vary.
        StringBuilder body = new StringBuilder("userid=").append(URLEncoder.encode(userid, "UTF-8"));
        for (Map.Entry<String, Object> param : params.entrySet()) {
            body.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }

        // The URL is read from the static on each call, so a change applies from the next check
        // on.
        HttpURLConnection conn = (HttpURLConnection) new URL(SdkConfig.verifyUrl).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Writing the body sends the request, and getResponseCode then waits for the answer.
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 gives null without reading the body; a failed connection
            // throws IOException instead.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            String line;
            // The lines are joined without their line breaks, which the JSON parse does not need.
            while ((line = in.readLine()) != null) {
                answer.append(line);
            }
            in.close();
            // A body that is not a JSON object, or that lacks an integer code, throws
            // JSONException.
            return new TokenVerifyResponse(new JSONObject(answer.toString()));
        } finally {
            // Runs on every exit, including the early null return and any exception.
            conn.disconnect();
        }
    }

    protected UserInfo createUsdkUserInfo(TokenVerifyResponse resp) {
        // Fields the server left out come through as empty strings, never as null.
        return new UserInfo(resp.userid, resp.username, resp.token);
    }

    /**
     * The union server's answer to a token check: code 0 is success.
     */
    public static class TokenVerifyResponse {

        private final int code;
        private final String msg;
        private final String userid;
        private final String username;
        private final String token;

        TokenVerifyResponse(JSONObject json) throws JSONException {
            // code is required; the other fields use optString, which gives "" when a key is
            // absent.
            code = json.getInt("code");
            msg = json.optString("msg");
            userid = json.optString("userid");
            username = json.optString("username");
            token = json.optString("token");
        }

        public boolean isSuccess() {
            // Any other code, such as 1 from the test server, is a failure, and msg gives the
            // reason.
            return code == 0;
        }

        public String getRespMsg() {
            return msg;
        }
    }
}
