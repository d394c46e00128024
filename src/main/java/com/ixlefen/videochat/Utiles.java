/*
 * Static helpers used by the app: a connectivity check through ConnectivityManager, a pass-through
 * that shows the interstitial ad, and boolean settings kept in one private SharedPreferences file.
 * Every settings read and write reaches that file through preferences(), so both always use the
 * same store.
 */
package com.ixlefen.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ads.InterstitialAd;

public class Utiles {
    private static final String PREFERENCES = "videochat";

    public static boolean isInternetOn(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A device with no active network gives null here, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showAd(Activity activity) {
        InterstitialAd.show(activity);
    }

    // A setting that was never saved reads as on.
    public static boolean GetFirstValue(Context context, String key) {
        return preferences(context).getBoolean(key, true);
    }

    public static void SaveFirstValue(Context context, String key, boolean value) {
        // apply() writes to disk in the background, but later reads through the same preferences
        // see the new value at once.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
