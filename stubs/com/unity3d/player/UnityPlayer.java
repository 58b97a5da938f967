// Stand-in for Unity: prints each message and queues it as "method payload".
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.*;

public class UnityPlayer {

    public static Activity currentActivity;

    public static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    /**
     * Unity calls methodName on the named GameObject; this only prints and queues.
     */
    public static void UnitySendMessage(String objectName, String methodName, String message) {
        System.out.println("Unity " + objectName + "." + methodName + " " + message);
        messages.add(methodName + " " + message);
    }
}
