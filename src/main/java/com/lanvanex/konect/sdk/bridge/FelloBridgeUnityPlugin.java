/*
 * Bridges a Unity game to the notifications API, turning calls made from Unity into API calls and
 * API events into Unity messages. Most calls that change state are posted to the current Unity
 * activity's UI thread, while getters and dispose run on the caller's thread and return at once.
 * init must come first: it hands the API the callback from getCallback(), sets up notifications
 * and processes a startup intent. Callback methods encode their arguments as JSON strings and send
 * them to the Unity object named by getMessageObjectName(). Stored messages are returned to Unity
 * as JSON text, with times in whole seconds.
 */
package com.lanvanex.konect.sdk.bridge;

import android.app.Activity;
import android.content.Intent;

import com.lanvanex.konect.sdk.AppLauncherActivity;
import com.lanvanex.konect.sdk.IKonectNotificationsCallback;
import com.lanvanex.konect.sdk.KonectNotificationsAPI;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getMessageObjectName and getCallback throw unless a subclass overrides them, so a working bridge
 * is a subclass that supplies both.
 */
public class FelloBridgeUnityPlugin implements IKonectNotificationsCallback {

    /**
     * Action of the placeholder intent that init processes when the app was not started by a
     * stored launch intent.
     */
    private static final String INTENT_ACTION_UNITY_INIT = "initializeUnity";

    /**
     * Names of the Unity-side handler methods that UnitySendMessage calls on the target object.
     */
    private static final String UNITYSIDE_READY_CALLBACK_HANDLER = "onReady";
    private static final String UNITYSIDE_NOTIFICATION_CALLBACK_HANDLER = "onNotification";

    protected String getMessageObjectName() {
        throw new UnsupportedOperationException();
    }

    protected IKonectNotificationsCallback getCallback() {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs on the UI thread so initialize registers the callback before setupNotifications and
     * before any intent is processed.
     */
    public void init() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.initialize(activity.getApplication(), getCallback());
                KonectNotificationsAPI.setupNotifications();

                Intent intent = new Intent();
                intent.setAction(INTENT_ACTION_UNITY_INIT);
                processIntent(intent);
            }
        });
    }

    // The intent that launched the app takes precedence and is consumed once.
    private void processIntent(Intent intent) {
        // Clearing the stored intent after use means a later focus call processes the activity's
        // current intent instead of replaying the launch.
        Intent launchBy = AppLauncherActivity.getIntentLaunchBy();
        if (launchBy != null) {
            KonectNotificationsAPI.processIntent(launchBy);
            AppLauncherActivity.setIntentLaunchBy(null);
        } else {
            KonectNotificationsAPI.processIntent(intent);
        }
    }

    /**
     * Called when the game regains focus, re-checking the intent that started or resumed the
     * activity.
     */
    public void focus() {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processIntent(activity.getIntent());
            }
        });
    }

    // dateTime is given in seconds since the epoch.
    public void scheduleLocalNotification(final String text, final long dateTime, final String label) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Seconds become milliseconds for Date, so 60 becomes a Date 60000 ms after the
                // epoch.
                KonectNotificationsAPI.scheduleLocalNotification(text, new Date(dateTime * 1000), label);
            }
        });
    }

    public void cancelLocalNotification(final String label) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.cancelLocalNotification(label);
            }
        });
    }

    public void setNotificationsEnabled(final boolean enabled) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setNotificationsEnabled(enabled);
            }
        });
    }

    public void setTag(final String key, final String value) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setTag(key, value);
            }
        });
    }

    /**
     * The int and String overloads pass the value through unchanged, and only the long overload
     * converts to a Date.
     */
    public void setTag(final String key, final int value) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setTag(key, value);
            }
        });
    }

    // A long value is treated as a date in seconds since the epoch.
    public void setTag(final String key, final long value) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setTag(key, new Date(value * 1000));
            }
        });
    }

    /**
     * Runs on the calling thread and returns the API's value directly, unlike the setters above.
     */
    public String getRegistrationId() {
        return KonectNotificationsAPI.getRegistrationId();
    }

    @Deprecated
    public void openLinkInBrowser(final boolean openLinkInBrowser) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.openLinkInBrowser(openLinkInBrowser);
            }
        });
    }

    /**
     * Returns null when the API has no message for the id.
     */
    public String getMessage(String messageId) {
        Map<String, Object> message = KonectNotificationsAPI.getMessage(messageId);
        if (message == null) return null;
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("message_id", message.get("message_id"));
            jsonMessage.put("title", message.get("title"));
            jsonMessage.put("url", message.get("url"));
            // extra is written as a JSON string, not a nested object, and becomes "{}" when
            // absent, so Unity parses it a second time.
            jsonMessage.put("extra",  message.get("extra") == null ? "{}" : message.get("extra").toString());
            // Integer division drops the milliseconds, so a delivery time of 90500 ms is reported
            // as 90.
            jsonMessage.put("delivered_at", ((Date)message.get("delivered_at")).getTime() / 1000);
            // The boolean flag becomes 1 or 0 for the Unity side.
            jsonMessage.put("read", ((boolean)message.get("read")) ? 1 : 0);
        } catch (JSONException je) {
            // On a JSON error the fields written so far are still returned as a partial object.
            je.printStackTrace();
        }

        return jsonMessage.toString();
    }

    /**
     * Wraps the list in an object under "messages", each entry built the same way as in
     * getMessage, and returns {"messages":[]} for an empty list.
     */
    public String getStoredMessages() {
        List<Map<String, Object>> messages = KonectNotificationsAPI.getStoredMessages();

        JSONObject resultObject = new JSONObject();
        try {
            JSONArray jsonMessages = new JSONArray();

            for (Map<String, Object> message : messages) {
                JSONObject jsonMessage = new JSONObject();

                jsonMessage.put("message_id", message.get("message_id"));
                jsonMessage.put("title", message.get("title"));
                jsonMessage.put("url", message.get("url"));
                jsonMessage.put("extra", message.get("extra") == null ? "{}" : message.get("extra").toString());
                jsonMessage.put("delivered_at", ((Date)message.get("delivered_at")).getTime() / 1000);
                jsonMessage.put("read", ((boolean)message.get("read")) ? 1 : 0);

                jsonMessages.put(jsonMessage);
            }

            resultObject.put("messages", jsonMessages);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return resultObject.toString();
    }

    /**
     * Only asks the API to refresh; completion arrives later through onUpdateMessages.
     */
    public void updateMessages() {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.updateMessages();
            }
        });
    }

    public int getUnreadMessageCount() {
        return KonectNotificationsAPI.getUnreadMessageCount();
    }

    /**
     * Expects a JSON array of id strings, such as ["a","b"], and passes them to the API in array
     * order.
     */
    public void markMessagesRead(final String messageIdsJson){
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> messageIds = new ArrayList<>();
                    JSONArray array = new JSONArray(messageIdsJson);
                    for (int i =0; i < array.length(); i++) {
                        messageIds.add(array.getString(i));
                    }

                    // Runs only after the whole array parses, so malformed input marks no message
                    // as read.
                    KonectNotificationsAPI.markMessagesRead(messageIds);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not the UI thread.
     */
    public void dispose() {
        KonectNotificationsAPI.dispose();
    }

    /**
     * Passes the activity because the permission request needs a UI context.
     */
    public void requestOverlayPermission(final boolean showDescription) {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.requestOverlayPermission(activity, showDescription);
            }
        });
    }

    public boolean hasOverlayPermission() {
        return KonectNotificationsAPI.hasOverlayPermission(UnityPlayer.currentActivity);
    }

    /**
     * Sends an empty JSON object "{}" since the ready event has no data.
     */
    public void onReady() {
        JSONObject json = new JSONObject();
        UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_READY_CALLBACK_HANDLER, json.toString());
    }

    /**
     * Sends id, message, extra as a JSON string or "{}", and the two flags as JSON booleans.
     */
    public void onNotification(
            String id,
            String message,
            JSONObject extra,
            boolean isRemoteNotification,
            boolean isBackground
    ) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("message", message);
            json.put("extra", (extra == null) ? "{}" : extra.toString());
            json.put("isRemoteNotification", isRemoteNotification);
            json.put("isBackground", isBackground);
            // The send is inside the try block, so Unity gets nothing if building the JSON fails.
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_NOTIFICATION_CALLBACK_HANDLER, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final String UNITYSIDE_UPDATE_MESSAGES_CALLBACK_HANDLER = "onUpdateMessages";

    /**
     * Signals that an updateMessages request has finished, with an empty "{}" payload.
     */
    public void onUpdateMessages() {
        JSONObject json = new JSONObject();
        UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_UPDATE_MESSAGES_CALLBACK_HANDLER, json.toString());
    }

    private static final String UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER = "onLaunchFromNotification";

    /**
     * Same payload shape as onNotification minus the two flags, sent to a separate handler so
     * Unity can tell a launch from a received notification.
     */
    public void onLaunchFromNotification(
            String id,
            String message,
            JSONObject extra
    ) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("message", message);
            json.put("extra", (extra == null) ? "{}" : extra.toString());
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final String UNITYSIDE_LAUNCH_FROM_MESSAGE_CALLBACK_HANDLER = "onLaunchFromMessage";

    /**
     * Matches onLaunchFromNotification except for the handler name, so both launch paths produce
     * identical JSON.
     */
    public void onLaunchFromMessage(
            String id,
            String message,
            JSONObject extra
    ) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("message", message);
            json.put("extra", (extra == null) ? "{}" : extra.toString());
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_LAUNCH_FROM_MESSAGE_CALLBACK_HANDLER, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
