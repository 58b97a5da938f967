/*
 * Shared set-up for the bridge tests, plus a runnable demo. start gives each caller a fresh server
 * and a registered plug-in, and next reads Unity's queued messages in order. The demo fires an
 * alarm, sets a tag, pushes a message, fetches the inbox and prints what the plug-in and server
 * then hold.
 */
package com.lanvanex.konect.sdk.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import com.lanvanex.konect.server.KonectServerStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPackageManager;

// Unity's part against the server stand-in: mvn -B test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Shared with the tests through static import and replaced by each start.
     */
    static KonectServerStandIn server;

    // The game's settings and launch activity, then Unity creates the plug-in.
    static KonectUnityPlugin start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stopping the previous server lets each test begin with an empty inbox and fresh ids.
        if (server != null) server.stop();
        server = new KonectServerStandIn(app);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        Bundle metaData = new Bundle();
        metaData.putString("com.lanvanex.konect.SERVER_URL", server.url);
        // request reads the server URL from this meta-data.
        packages.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ComponentName game = new ComponentName(app, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(game);
        // AppLauncherActivity relies on getLaunchIntentForPackage, which needs an activity with a
        // MAIN/LAUNCHER filter.
        packages.addIntentFilterForActivity(game, launcher);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing drops messages left by earlier tests, so next cannot pick up stale ones.
        UnityPlayer.messages.clear();
        KonectUnityPlugin plugin = new KonectUnityPlugin();
        plugin.init();
        // Waits until registration has finished before handing out the plug-in.
        next("onReady");
        return plugin;
    }

    // Skips to Unity's next message for handler, waiting up to 10 s for each: gives its payload.
    static JSONObject next(String handler) throws Exception {
        String message;
        // Messages for other handlers are dropped. poll gives null after 10 s, so a message that
        // never comes fails here instead of blocking.
        do message = UnityPlayer.messages.poll(10, TimeUnit.SECONDS); while (!message.startsWith(handler + " "));
        return new JSONObject(message.substring(handler.length() + 1));
    }

    @Test
    public void run() throws Exception {
        KonectUnityPlugin plugin = start();
        // Seconds, one minute from now.
        plugin.scheduleLocalNotification("Energy full", System.currentTimeMillis() / 1000 + 60, "energy");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        plugin.setTag("level", 7);
        server.send(plugin.getRegistrationId(), "Sale", "https://example.com/sale", null);
        shadowOf(Looper.getMainLooper()).idle();
        plugin.updateMessages();
        next("onUpdateMessages");
        System.out.println("getStoredMessages: " + plugin.getStoredMessages() + "\ngetUnreadMessageCount: "
                + plugin.getUnreadMessageCount() + "\ntags on the server: " + server.tags.get(plugin.getRegistrationId()));
    }
}
