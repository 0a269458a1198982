/*
 * Stand-in for the AdColony ad SDK (not served on Maven Central), an ad service that is not
 * rebuilt: configuring, resuming and pausing do nothing, and no ad is shown.
 */
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}
