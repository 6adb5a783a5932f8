/*
 * Stand-in for the ad library com.camocode.android.ads, which no registry serves. Ads are not
 * rebuilt: this only remembers whether it was initialised and logs every call under the tag
 * "AdsWrapper". No ad is loaded or shown.
 */
package com.camocode.android.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;

public final class AdsWrapper {

    private static final String TAG = "AdsWrapper";
    private static boolean initialized = false;
    private static int debugLogLevel = 0;

    private AdsWrapper() {
    }

    public static void setDebugLogLevel(int level) {
        debugLogLevel = level;
    }

    public static boolean isInitilized() {
        return initialized;
    }

    public static void initialiseIIM(Activity activity, Container container) {
        initialized = true;
        log("initialiseIIM with container refreshed at " + container.getLastRefreshTime());
    }

    public static void loadInterstitial(Activity activity) {
        log("loadInterstitial: no ad is shown by the stand-in");
    }

    public static void onStart(Activity activity) {
        log("onStart");
    }

    public static void onResume(Activity activity) {
        log("onResume");
    }

    public static void onPause(Activity activity) {
        log("onPause");
    }

    public static void onStop(Activity activity) {
        log("onStop");
    }

    public static void onDestroy(Activity activity) {
        log("onDestroy");
    }

    private static void log(String message) {
        if (debugLogLevel > 0) {
            Log.d(TAG, message);
        } else {
            Log.i(TAG, message);
        }
    }
}
