/*
 * Stores the intent that started it in a static field the app can read later, launches the app's
 * own launcher activity, and finishes without showing anything.
 */
package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Opened by a tapped notification: keeps its intent and starts the app.
public class AppLauncherActivity extends Activity {

    private static Intent intentLaunchBy;

    public static Intent getIntentLaunchBy() {
        return intentLaunchBy;
    }

    public static void setIntentLaunchBy(Intent intent) {
        intentLaunchBy = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentLaunchBy = getIntent();
        // getLaunchIntentForPackage finds the activity registered as MAIN/LAUNCHER for this
        // package.
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
