package com.obvadex.union.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvadex.union.api.PayInfo;
import com.obvadex.union.api.RoleInfo;
import com.obvadex.union.config.SdkConfig;
import com.obvadex.union.example.ExampleActivity;
import com.obvadex.union.example.ExampleApplication;
import com.obvadex.union.server.VerifyServer;
import com.sun.net.httpserver.HttpServer;
import com.u2.sdk.core.U2SDKDelegate;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The plugin as the example game joins it, against the U2 and verify server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EGameU2GameSDKPluginTest {

    private static final String PAY_DATA = "{\"money\":\"6\",\"roleid\":\"r1\",\"serverid\":\"s1\","
            + "\"productname\":\"gems\",\"productdesc\":\"60 gems\",\"attach\":\"o1\"}";

    /**
     * Counts how many "Example" log lines awaitResult has already handed out; each call returns
     * the next one.
     */
    private int seen;
    private HttpServer server;
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;
    private ExampleApplication app;

    @Before
    public void setUp() throws Exception {
        server = VerifyServer.start(0);
        SdkConfig.verifyUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
        // setup() takes the Activity through create, start and resume, so the plugin's onCreate
        // and onResume have already run.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        app = (ExampleApplication) activity.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // U2SDKDelegate is a process-wide singleton, so without this reset its account and paid
        // state would carry into the next test.
        U2SDKDelegate.get().signIn(null);
        U2SDKDelegate.get().setPaid(false);
    }

    /** Runs the main looper until the example's listeners log a result, and returns it. */
    private String awaitResult() throws InterruptedException {
        // Waits up to 250 × 20 ms, about 5 s. If no new line appears by then, the get below fails
        // the test with an index error.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("Example").size() <= seen; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowLog.getLogsForTag("Example").get(seen++).msg;
    }

    private static String u2Log() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("U2SDK")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void applicationPluginActsAsContextAndReachesU2() {
        // A working getPackageName shows the plugin acts as a Context for the example's package.
        assertEquals("com.obvadex.union.example", app.applicationPlugin.getPackageName());
        assertTrue(u2Log().contains("onApplicationCreate com.obvadex.union.example"));
    }

    @Test
    public void activityCreateInitsU2WithGameIdAndAppId() {
        assertTrue(u2Log().contains("requestInit gameId=2002 appId=1001"));
    }

    @Test
    public void badParamsFailInitAndLoginInitsAgain() throws Exception {
        EGameU2GameSDKPlugin sdk = new EGameU2GameSDKPlugin(app);
        sdk.init("not json");
        sdk.onCreate(activity);
        assertTrue(u2Log().contains("requestInit gameId=0 appId=0"));

        sdk.init("{\"appId\":7,\"gameId\":8}");
        // Login starts a new init with the replaced params, which shows up as a second requestInit
        // line.
        sdk.login(activity);
        assertTrue(u2Log().contains("requestInit gameId=8 appId=7"));
    }

    @Test
    public void loginGivesTheServersUser() throws Exception {
        U2SDKDelegate.get().signIn("player1");
        app.sdk.login(activity);
        // The token is whatever the server returned, a random UUID, hence the 36-character
        // pattern; the userId is the one the server echoes back.
        assertTrue(awaitResult().matches(
                "login success: userId=5d2bbc279b5ce75815849d5e3f0533ec userName=player1 token=[-0-9a-f]{36}"));
    }

    @Test
    public void loginFailuresReachTheListener() throws Exception {
        app.sdk.login(activity);
        assertEquals("login failed: 登录失败.no account signed in", awaitResult());

        U2SDKDelegate.get().signIn("");
        app.sdk.login(activity);
        assertEquals("login failed: username and logintime are required", awaitResult());
        assertEquals("username and logintime are required", ShadowToast.getTextOfLatestToast());

        U2SDKDelegate.get().signIn("player1");
        // With the server stopped the connection fails, and the text starts with the prefix
        // followed by "..".
        server.stop(0);
        app.sdk.login(activity);
        assertTrue(awaitResult().startsWith("login failed: 登录失败.."));
    }

    @Test
    public void payPassesTheFieldsAndFailsUnpaid() throws Exception {
        app.sdk.pay(activity, new PayInfo("Gems", PAY_DATA));
        assertEquals("pay failed: 支付失败. unpaid", awaitResult());
        // Every field of PAY_DATA reaches U2.
        assertTrue(u2Log().contains("roleId=r1 money=6 serverId=s1 productName=gems productDesc=60 gems attach=o1"));
    }

    @Test
    public void payBranches() throws Exception {
        // Malformed JSON gives a failure with a further reason after the prefix.
        app.sdk.pay(activity, new PayInfo("Gems", "{money"));
        assertTrue(awaitResult().startsWith("pay failed: 支付失败."));

        app.sdk.pay(activity, new PayInfo("Gems", ""));
        // An empty pay string fails with the bare prefix.
        assertEquals("pay failed: 支付失败.", awaitResult());

        U2SDKDelegate.get().setPaid(true);
        app.sdk.pay(activity, new PayInfo("Gems", "{}"));
        assertEquals("pay success", awaitResult());
        assertTrue(u2Log().contains("roleId= money=0 serverId= productName=Gems productDesc= attach="));
    }

    @Test
    public void roleInfoReachesU2WithNullsAsEmpty() {
        app.sdk.onEnterGame(new RoleInfo("r1", null, "s1", null, "3"));
        // Null names arrive as empty strings; power is empty and extra is an empty JSON object,
        // since RoleInfo has neither.
        assertTrue(u2Log().contains("updateRoleInfo roleId=r1 roleName= roleLevel=3 serverId=s1 serverName= power= extra={}"));
    }

    @Test
    public void logoutReachesTheListener() throws Exception {
        U2SDKDelegate.get().switchAccount();
        assertEquals("logout", awaitResult());
    }

    @Test
    public void logoutWithoutListenerRestartsTheGame() {
        // With no logout listener, the plugin restarts the game on its own.
        app.sdk.setOnLogoutListener(null);
        U2SDKDelegate.get().switchAccount();
        assertEquals("切换账号成功，正在重新启动游戏...", ShadowToast.getTextOfLatestToast());

        // After 1499 ms nothing has started. One more millisecond, 1500 in all, brings the
        // relaunch of ExampleActivity, the finishing of the old one and the kill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ExampleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void lifecycleReachesU2() {
        // Runs pause, stop, restart and resume in Android's order, then checks that resume is
        // logged after restart.
        controller.pause().stop().restart().resume();
        String log = u2Log();
        assertTrue(log.contains("onActivityStop"));
        assertTrue(log.contains("onActivityRestart"));
        assertTrue(log.lastIndexOf("onActivityResume") > log.indexOf("onActivityRestart"));
    }
}
