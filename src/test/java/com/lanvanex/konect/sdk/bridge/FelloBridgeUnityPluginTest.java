/*
 * Robolectric tests that drive the plug-in end to end against an in-memory server. Each test
 * starts fresh through start, which registers a device. The tests then check what reaches the
 * notification manager, the alarm manager, started activities and Unity's message queue.
 * Broadcasts are delivered only when the main looper is idled, and server calls run on the SDK
 * worker, so results are awaited with next rather than asserted at once.
 */
package com.lanvanex.konect.sdk.bridge;

import static com.lanvanex.konect.sdk.bridge.UnityHostExample.*;
import static com.unity3d.player.UnityPlayer.messages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.lanvanex.konect.sdk.AppLauncherActivity;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FelloBridgeUnityPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private KonectUnityPlugin plugin;
    private String device;

    @Before
    public void setUp() throws Exception {
        plugin = start();
        // The server keys its tags and inbox by this id.
        device = plugin.getRegistrationId();
    }

    private static void idle() {
        // Robolectric holds broadcasts until the looper is idled; without this, sent alarms and
        // pushes never reach onReceive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Delivers pending broadcasts, then taps the notification for id.
    private Activity tap(String id) {
        idle();
        // The saved intent of the notification's content PendingIntent is what a real tap would
        // launch.
        Intent tap = shadowOf(notifications.getNotification(id, 0).contentIntent).getSavedIntent();
        // create runs onCreate, which stores the intent, starts the game and finishes.
        return Robolectric.buildActivity(AppLauncherActivity.class, tap).create().get();
    }

    @Test
    public void initReportsReadyWithTheIdTheServerGave() {
        // The server creates an entry in tags only when it hands out an id, so a non-null entry
        // shows registration reached it.
        assertNotNull(server.tags.get(device));
    }

    @Test
    public void localNotificationFiresUnlessCancelledOrDisabled() throws Exception {
        // The plug-in takes seconds: 1700000000 becomes a trigger at 1700000000000 ms, as asserted
        // below.
        plugin.scheduleLocalNotification("Full", 1700000000L, "energy");
        plugin.scheduleLocalNotification("Gone", 1700000100L, "gone");
        plugin.cancelLocalNotification("gone");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1700000000000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
        alarm.send();
        idle();
        assertEquals(1, notifications.size());
        assertFalse(next("onNotification").getBoolean("isRemoteNotification"));

        plugin.setNotificationsEnabled(false);
        // cancelAll clears the first notification so the count starts from zero. The disabled flag
        // then keeps the resent alarm from showing anything or messaging Unity.
        app.getSystemService(NotificationManager.class).cancelAll();
        alarm.send();
        idle();
        assertEquals(0, notifications.size());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void launchFromNotificationIsReportedOnce() throws Exception {
        plugin.scheduleLocalNotification("Full", 1700000000L, "energy");
        alarms.peekNextScheduledAlarm().operation.send();
        assertTrue(tap("energy").isFinishing());
        // The launch callback only arrives after focus. The second focus reports nothing, so each
        // launch is reported once.
        plugin.focus();
        assertEquals("Full", next("onLaunchFromNotification").getString("message"));
        plugin.focus();
        assertTrue(messages.isEmpty());
    }

    @Test
    public void remoteMessageNotifiesAndOpensItsLinkOnlyWhenAsked() throws Exception {
        // send returns the new message id and broadcasts the push.
        String id = server.send(device, "Sale", "https://example.com/sale", new JSONObject().put("off", 30));
        tap(id);
        assertTrue(next("onNotification").getBoolean("isRemoteNotification"));
        plugin.focus();
        assertEquals("{\"off\":30}", next("onLaunchFromMessage").getString("extra"));
        assertNull(shadowOf(app).getNextStartedActivity().getData()); // no link
        // The flag is read when processIntent runs, so only the second tap opens the url.
        plugin.openLinkInBrowser(true);
        tap(id);
        plugin.focus();
        assertEquals("https://example.com/sale", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void tagsReachTheServerAsTextNumberAndDate() throws Exception {
        plugin.setTag("name", "Ann");
        plugin.setTag("level", 7);
        // 60 seconds becomes Date(60000) and reaches the server as "1970-01-01T00:01:00Z".
        plugin.setTag("since", 60L);
        plugin.updateMessages(); // queued behind the tags
        // onUpdateMessages arriving proves the three tag posts finished first, since the worker
        // runs in order.
        next("onUpdateMessages");
        assertEquals("{\"name\":\"Ann\",\"level\":7,\"since\":\"1970-01-01T00:01:00Z\"}", server.tags.get(device).toString());
    }

    @Test
    public void inboxIsFetchedAndMarkedReadHereAndOnTheServer() throws Exception {
        String first = server.send(device, "Hello", null, null);
        server.send(device, "World", null, null);
        plugin.updateMessages();
        next("onUpdateMessages");
        assertEquals(2, new JSONObject(plugin.getStoredMessages()).getJSONArray("messages").length());
        assertTrue(plugin.getMessage(first).contains("\"title\":\"Hello\""));
        assertNull(plugin.getMessage("unknown"));
        // Text that is not a JSON array marks nothing, so both messages stay unread.
        plugin.markMessagesRead("not json");
        assertEquals(2, plugin.getUnreadMessageCount());
        plugin.markMessagesRead("[\"" + first + "\"]");
        plugin.updateMessages();
        next("onUpdateMessages");
        // A count of 1 after a refetch shows the server kept the read flag, since the refresh
        // replaces the local maps.
        assertEquals(1, plugin.getUnreadMessageCount());
    }

    @Test
    public void overlayPermissionFollowsTheSettingAndIsAskedFor() {
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(plugin.hasOverlayPermission());
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(plugin.hasOverlayPermission());
        // With a description nothing starts until OK is clicked. The click and the direct request
        // then each start one settings intent, and the loop checks both.
        plugin.requestOverlayPermission(true);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        plugin.requestOverlayPermission(false);
        for (int i = 0; i < 2; i++) {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void disposeStopsAllCallbacks() throws Exception {
        plugin.dispose();
        // The push still shows and its tap still launches, but focus produces no Unity message.
        tap(server.send(device, "Late", null, null));
        plugin.focus();
        assertTrue(messages.isEmpty());
    }
}
