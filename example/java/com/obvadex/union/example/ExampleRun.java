/*
 * Drives one full session of the example game in a Robolectric JVM against the local verify
 * server: sign in, log in, enter a role, pay, then switch account. It waits only where a result
 * comes back asynchronously, and it always stops the server at the end.
 */
package com.obvadex.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvadex.union.api.PayInfo;
import com.obvadex.union.api.RoleInfo;
import com.obvadex.union.config.SdkConfig;
import com.obvadex.union.server.VerifyServer;
import com.sun.net.httpserver.HttpServer;
import com.u2.sdk.core.U2SDKDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric: `mvn -q test -Dtest=ExampleRun`. Prints the plugin's
 * and the U2 stand-in's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Sends every android.util.Log line to stdout so that the run can be read.
        ShadowLog.stream = System.out;
        // Port 0 lets the OS pick a free port; the next line reads back the port it chose.
        HttpServer server = VerifyServer.start(0);
        // Must be set before any login, because tokenVerify reads this static on each call.
        SdkConfig.verifyUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            ExampleApplication app = (ExampleApplication) activity.getApplication();

            U2SDKDelegate.get().signIn("player1");
            app.sdk.login(activity);
            // Polls up to 100 times at 50 ms, about 5 s, until the login result is logged. Idling
            // the main looper runs the listener callback that the plugin posted there.
            for (int i = 0; i < 100 && ShadowLog.getLogsForTag(ExampleActivity.TAG).isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            app.sdk.onEnterGame(new RoleInfo("r1", "Hero", "s1", "Server 1", "10"));
            app.sdk.pay(activity, new PayInfo("Gems", "{\"money\":\"6\",\"roleid\":\"r1\",\"serverid\":\"s1\","
                    + "\"productname\":\"60 gems\",\"productdesc\":\"a pile of gems\",\"attach\":\"order-1\"}"));
            // Runs the posted pay result before the account switch.
            shadowOf(Looper.getMainLooper()).idle();
            U2SDKDelegate.get().switchAccount();
        } finally {
            server.stop(0);
        }
    }
}
