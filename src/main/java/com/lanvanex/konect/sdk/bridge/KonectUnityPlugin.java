/*
 * Gives Unity's message object name and returns the plug-in itself as the SDK callback, so it
 * receives every event.
 */
package com.lanvanex.konect.sdk.bridge;

import com.lanvanex.konect.sdk.IKonectNotificationsCallback;

// The plug-in that Unity creates.
public class KonectUnityPlugin extends FelloBridgeUnityPlugin {

    @Override
    protected String getMessageObjectName() {
        return "KonectNotifications";
    }

    @Override
    protected IKonectNotificationsCallback getCallback() {
        return this;
    }
}
