/*
 * Events the notifications API reports: ready after registration, each shown notification, a
 * refreshed inbox, and launches from tapped notifications.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

public interface IKonectNotificationsCallback {

    void onReady();

    void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground);

    void onUpdateMessages();

    void onLaunchFromNotification(String id, String message, JSONObject extra);

    void onLaunchFromMessage(String id, String message, JSONObject extra);
}
