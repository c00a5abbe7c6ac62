/*
 * Stand-in for the Mobclix ad SDK, which no package registry serves. It keeps only what SeaFight
 * calls; there is no ad network here, so no ad is ever fetched.
 */
package com.mobclix.android.sdk;

import android.app.Activity;

public class Mobclix {
    public static void onCreate(Activity activity) {
    }
}
