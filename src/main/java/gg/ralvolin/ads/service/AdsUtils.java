/*
 * Static helpers shared by the service and the activity: the callback intent both sides agree on,
 * the ad page's base address, and a network check.
 */
package gg.ralvolin.ads.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;
import android.util.Log;

public class AdsUtils {
    public static Intent createCallbackIntent() {
        // The action must match the IntentFilter that AdsService.onCreate registers, or no
        // broadcast is delivered. A fresh intent is made each time, so extras never carry over
        // between messages.
        return new Intent().setAction("ADS_SERVICE_CALLBACK");
    }

    public static String getBaseUrl(Context context) {
        // An unset property and a failed lookup (null) both lead to the fixed default page below.
        String url = getSystemProperty("bst.config.ads_url");

        // fall back to the default ad page
        if (TextUtils.isEmpty(url)) {
            url = "https://cloudplayer.example/apps/adsdk/rewarded.html";
        }
        Log.d("AdsService-Utils", "getBaseUrl returning :" + url);
        return url;
    }

    public static String getSystemProperty(String name) {
        try {
            // Reaches the hidden SystemProperties.get(String) through reflection. Any failure,
            // such as the class being missing or access being blocked, returns null.
            Class<?> systemPropertyClazz = Class.forName("android.os.SystemProperties");
            return (String) systemPropertyClazz.getMethod("get", String.class).invoke(null, name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isInternetConnected(Context context) {
        Log.d("AdsService-Utils", "isInternetWorking called");
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network gives null capabilities, so the check below returns false.
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // Counts the device as connected when the active network uses a cellular, Wi-Fi or
            // Ethernet transport. Any other transport returns false.
            if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                Log.d("AdsService-Utils", "isInternetWorking returning true");
                return true;
            }
        } catch (Exception e) {
            Log.d("AdsService-Utils", "isInternetWorking returning false due to error");
            e.printStackTrace();
        }
        Log.d("AdsService-Utils", "isInternetWorking returning false");
        return false;
    }
}
