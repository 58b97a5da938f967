/*
 * Static entry points of the notifications SDK. initialize must come first, since every other
 * method reaches the system through the stored application. setupNotifications then creates the
 * "konect" channel and registers the device once, saving the server's id in the "konect"
 * preferences. Tag writes, read marks and inbox fetches go through request, using the server URL
 * from the app's manifest meta-data and the saved id. The worker runs tasks in submission order,
 * so calls made after setupNotifications use that id. A tapped notification opens
 * AppLauncherActivity, and processIntent turns the launching intent into launch callbacks.
 */
package com.lanvanex.konect.sdk;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.json.*;

// Server calls and the callbacks after them run in order on the worker. As the receiver, it takes
// local alarms (label, text) and pushed messages (message_id, title, url, extra).
public class KonectNotificationsAPI extends BroadcastReceiver {

    /**
     * A single thread runs tasks one at a time in submission order, so registration finishes
     * before any later request that needs its id.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, so
     * rescheduling a label updates its text.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private static Application application;
    /**
     * Volatile because it is read on the worker and receiver threads; dispose sets it to null to
     * stop callbacks.
     */
    private static volatile IKonectNotificationsCallback callback;
    private static boolean openLinkInBrowser;
    /**
     * Keyed by message_id in the order the server listed them, and replaced whole on each refresh
     * rather than edited, so readers see either the old inbox or the new one.
     */
    private static volatile Map<String, Map<String, Object>> messages = new LinkedHashMap<>();

    public static void initialize(Application app, IKonectNotificationsCallback konectCallback) {
        application = app;
        callback = konectCallback;
    }

    public static void setupNotifications() {
        application.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("konect", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        worker.execute(new Task() {
            @Override
            void work() throws Exception {
                // The saved id survives in preferences, so later calls skip the POST and only
                // report ready.
                if (getRegistrationId() == null) {
                    // A non-null body makes this a POST. If the reply has no id, getString throws,
                    // Task prints the exception, and onReady is not called.
                    String id = new JSONObject(request("/devices", "{}")).getString("id");
                    // apply updates the in-memory preferences at once, so getRegistrationId sees
                    // the id in later tasks even before the disk write finishes.
                    preferences(application).edit().putString("registration_id", id).apply();
                }
                if (callback != null) callback.onReady();
            }
        });
    }

    public static String getRegistrationId() {
        // Null until setupNotifications has saved an id.
        return preferences(application).getString("registration_id", null);
    }

    /**
     * Expects the intent built in onReceive, which carries every broadcast extra: label means a
     * local alarm and message_id a pushed message. A local launch always passes null extra.
     */
    public static void processIntent(Intent intent) {
        IKonectNotificationsCallback konectCallback = callback;
        String url = intent.getStringExtra("url");
        if (konectCallback != null && intent.hasExtra("label")) {
            konectCallback.onLaunchFromNotification(intent.getStringExtra("label"), intent.getStringExtra("text"), null);
        }
        if (konectCallback != null && intent.hasExtra("message_id")) {
            konectCallback.onLaunchFromMessage(intent.getStringExtra("message_id"), intent.getStringExtra("title"), extra(intent));
        }
        // Only pushed messages carry url, and it opens only after openLinkInBrowser(true).
        // NEW_TASK is needed because the start comes from the application context, not from an
        // activity.
        if (openLinkInBrowser && url != null) {
            application.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void scheduleLocalNotification(String text, Date date, String label) {
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. Scheduling the same label
        // again replaces the earlier alarm, because the PendingIntents match.
        application.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, date.getTime(), alarm(label, text));
    }

    public static void cancelLocalNotification(String label) {
        // PendingIntent matching ignores extras, so a null text still finds the alarm scheduled
        // for this label.
        application.getSystemService(AlarmManager.class).cancel(alarm(label, null));
    }

    // The data keys the alarm by label.
    private static PendingIntent alarm(String label, String text) {
        // The intent targets this receiver explicitly. Request code 0 is shared by every alarm, so
        // only the URI tells them apart, for example konect:energy and konect:gone.
        Intent intent = new Intent(application, KonectNotificationsAPI.class)
                .setData(Uri.fromParts("konect", label, null)).putExtra("label", label).putExtra("text", text);
        return PendingIntent.getBroadcast(application, 0, intent, FLAGS);
    }

    public static void setNotificationsEnabled(boolean enabled) {
        // onReceive reads this on every delivery and treats a missing value as true. Scheduled
        // alarms stay set while it is false; they just show nothing.
        preferences(application).edit().putBoolean("enabled", enabled).apply();
    }

    public static void setTag(String key, String value) {
        // The request is queued on the worker. The value keeps its JSON type, so text goes as a
        // string and an int as a number.
        send("/tags", key, value);
    }

    public static void setTag(String key, int value) {
        send("/tags", key, value);
    }

    public static void setTag(String key, Date value) {
        // Instant.toString gives ISO-8601 in UTC, for example new Date(60000) becomes
        // "1970-01-01T00:01:00Z".
        send("/tags", key, value.toInstant().toString());
    }

    public static void openLinkInBrowser(boolean open) {
        openLinkInBrowser = open;
    }

    public static void updateMessages() {
        worker.execute(new Task() {
            @Override
            void work() throws Exception {
                // A null body makes this a GET. The reply's messages array becomes the whole
                // inbox.
                JSONArray array = new JSONObject(request("/devices/" + getRegistrationId(), null)).getJSONArray("messages");
                Map<String, Map<String, Object>> fetched = new LinkedHashMap<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Map<String, Object> message = new HashMap<>();
                    // Only these five fields are copied. opt gives null for a missing key, so
                    // every message map always holds all five keys.
                    for (String key : new String[] {"message_id", "title", "url", "extra", "read"}) {
                        message.put(key, json.opt(key));
                    }
                    // delivered_at is in epoch milliseconds. If it is missing, getLong throws, and
                    // the whole refresh is dropped because messages is only assigned after the
                    // loop.
                    message.put("delivered_at", new Date(json.getLong("delivered_at")));
                    fetched.put(json.getString("message_id"), message);
                }
                // Writing the volatile field publishes the complete new map at once.
                messages = fetched;
                if (callback != null) callback.onUpdateMessages();
            }
        });
    }

    public static List<Map<String, Object>> getStoredMessages() {
        // The list is a copy, so a later refresh does not change it, but the message maps inside
        // it are shared.
        return new ArrayList<>(messages.values());
    }

    public static Map<String, Object> getMessage(String messageId) {
        // Gives null for an unknown id, or before the first fetch.
        return messages.get(messageId);
    }

    public static int getUnreadMessageCount() {
        int count = 0;
        for (Map<String, Object> message : messages.values()) {
            // read holds the server's Boolean or the true set by markMessagesRead. Two fetched
            // messages, both unread, give 2.
            if (!(Boolean) message.get("read")) count++;
        }
        return count;
    }

    public static void markMessagesRead(List<String> messageIds) {
        for (String messageId : messageIds) {
            Map<String, Object> message = messages.get(messageId);
            // The local copy is marked at once, so the count drops without a new fetch. One POST
            // per id is queued, including ids not found locally.
            if (message != null) message.put("read", true);
            send("/read", messageId, true);
        }
    }

    public static void dispose() {
        // Only the callback is dropped. Alarms, queued tasks and stored messages remain, and
        // onReceive still posts notifications.
        callback = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning here suppresses both the notification and the onNotification callback.
        if (!preferences(context).getBoolean("enabled", true)) return;
        boolean remote = intent.hasExtra("message_id");
        // Pushed messages are read by message_id and title, and alarms by the label and text that
        // alarm() set.
        String id = intent.getStringExtra(remote ? "message_id" : "label");
        String text = intent.getStringExtra(remote ? "title" : "text");
        // Using the id as the URI keeps taps on different notifications from sharing one
        // PendingIntent. putExtras copies every broadcast extra, so processIntent can read them
        // after launch.
        Intent tap = new Intent(context, AppLauncherActivity.class).setData(Uri.fromParts("konect", id, null))
                .putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // notify keys by tag id and number 0, so a repeat of the same label or message replaces
        // the notification already shown.
        context.getSystemService(NotificationManager.class).notify(id, 0, new Notification.Builder(context, "konect")
                .setSmallIcon(context.getApplicationInfo().icon).setContentTitle(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, tap, FLAGS)).build());
        IKonectNotificationsCallback konectCallback = callback;
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in this process's importance. Anything but foreground is reported
        // as isBackground true.
        ActivityManager.getMyMemoryState(process);
        if (konectCallback != null) {
            konectCallback.onNotification(id, text, extra(intent), remote,
                    process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        }
    }

    public static boolean hasOverlayPermission(Activity activity) {
        return Settings.canDrawOverlays(activity);
    }

    public static void requestOverlayPermission(final Activity activity, boolean showDescription) {
        // Opens the system overlay settings screen for this package.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        if (!showDescription) {
            activity.startActivity(intent);
            return;
        }
        // With showDescription, the settings screen opens only when OK is pressed. Dismissing the
        // dialog opens nothing.
        new AlertDialog.Builder(activity).setMessage("Lets notifications show above other apps.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(intent);
                    }
                }).show();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("konect", Context.MODE_PRIVATE);
    }

    /**
     * Gives null both when there is no extra and when the text is not a JSON object, instead of
     * throwing.
     */
    private static JSONObject extra(Intent intent) {
        String extra = intent.getStringExtra("extra");
        try {
            return extra == null ? null : new JSONObject(extra);
        } catch (JSONException e) {
            return null;
        }
    }

    // Posts {key: value} to this device's path.
    private static void send(final String path, final String key, final Object value) {
        worker.execute(new Task() {
            @Override
            void work() throws Exception {
                // The body always has exactly one key; both /tags and /read use this shape.
                request("/devices/" + getRegistrationId() + path, new JSONObject().put(key, value).toString());
            }
        });
    }

    // POSTs the body, or GETs without one.
    private static String request(String path, String body) throws Exception {
        // The base URL is read from the manifest meta-data on every call, then the path is
        // appended, for example base + "/devices/d1/tags".
        String server = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.lanvanex.konect.SERVER_URL");
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            // setDoOutput(true) switches HttpURLConnection's default method from GET to POST.
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // The \A delimiter makes next() return the whole reply, and an empty reply gives "". An
        // error status makes getInputStream throw, and Task then prints it.
        try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return reply.hasNext() ? reply.next() : "";
        }
    }

    /**
     * Every worker job is wrapped in Task, so an exception is printed and ends only that task with
     * no callback; later queued tasks still run.
     */
    private abstract static class Task implements Runnable {

        abstract void work() throws Exception;

        @Override
        public void run() {
            try {
                work();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
