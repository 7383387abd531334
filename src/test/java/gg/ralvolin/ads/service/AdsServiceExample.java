/*
 * Drives the ad service end to end inside Robolectric as a short walkthrough. It sets the device's
 * features and network state, then creates the service and binds to it through its binder
 * interface. It registers rewarded and interstitial listeners that print and record each callback.
 * It then asks for an ad, opens the activity the service started, and plays the page's JavaScript
 * by calling the gmApi bridge reflectively. The helpers are static so the test class can reuse
 * them. call only works after openPage, because the bridge belongs to the page.
 */
package gg.ralvolin.ads.service;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import app.ads.binder.IAdsInterface;
import app.ads.binder.InterstitialAdCallbackListener;
import app.ads.binder.RewardedAdCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start: Robolectric hosts the service, this class plays the game and the ad page.
 * Run with: mvn test -Dtest=AdsServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdsServiceExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        device(app, true, true, true);
        IAdsInterface ads = bind();
        List<String> heard = new ArrayList<>();
        ads.registerRewardedListener(rewardedListener(heard));
        ads.registerInterstitialListener(interstitialListener(heard));

        ads.requestAd("com.example.game");
        // openPage takes the next started activity, so it must follow the request that started it,
        // and each new request needs its own openPage.
        Object gmApi = gmApi(openPage(app));
        call(gmApi, "adStatus", "rewarded", "visible");
        call(gmApi, "rewardEarned");
        call(gmApi, "adStatus", "rewarded", "dismiss");

        // showRewardedAd opens an interstitial page, as the interstitial statuses below and the
        // test class's adType assertions show.
        ads.showRewardedAd("com.example.game");
        gmApi = gmApi(openPage(app));
        call(gmApi, "adStatus", "interstitial", "visible");
        call(gmApi, "adStatus", "interstitial", "dismiss");
    }

    /** Sets the device's features and whether a network is up. */
    static void device(Application app, boolean nowgg, boolean bluestacks, boolean network) {
        // Both features and the network flag feed the service's device and connectivity checks;
        // the test class expects a cleared feature or no network to end in failure callbacks
        // instead of a page.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nowgg", nowgg);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluestacks", bluestacks);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Null capabilities on the active network model a device with no usable connection;
        // otherwise a Wi-Fi transport is reported.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), network ? capabilities : null);
    }

    /** Creates the service as the host does and hands its binder to the game. */
    static IAdsInterface bind() {
        // create() runs onCreate, where the test class shows the broadcast receivers are
        // registered; onBind is then called directly, so no service connection is involved.
        AdsService service = Robolectric.buildService(AdsService.class).create().get();
        // For a binder in the same process asInterface returns the stub itself, so each call runs
        // synchronously on the test thread.
        return IAdsInterface.Stub.asInterface(service.onBind(new Intent()));
    }

    /** Opens the ad page the service started and prints its address. */
    static AdsActivity openPage(Application app) {
        // getNextStartedActivity removes the intent it returns and gives null when none is left,
        // so a request that started nothing makes buildActivity fail here.
        Intent started = shadowOf(app).getNextStartedActivity();
        AdsActivity page = Robolectric.buildActivity(AdsActivity.class, started).setup().get();
        System.out.println("ad page: " + webView(page).getLastLoadedUrl());
        return page;
    }

    static ShadowWebView webView(AdsActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webView));
    }

    /** The object the page's JavaScript calls as gmApi. */
    static Object gmApi(AdsActivity page) {
        return webView(page).getJavascriptInterface("gmApi");
    }

    /** Calls gmApi as the page's JavaScript would, then lets the local broadcasts arrive. */
    static Object call(Object gmApi, String name, String... args) throws Exception {
        // Every bridge method is looked up with one String parameter per argument, so adStatus
        // with two args resolves adStatus(String, String); a method with other parameter types is
        // not found and getMethod throws.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = gmApi.getClass().getMethod(name, types);
        method.setAccessible(true);
        Object result = method.invoke(gmApi, (Object[]) args);
        // Idling runs the main-looper work the bridge posted, so the listeners have heard the
        // result before the next call.
        idleMainLooper();
        return result;
    }

    static void hear(List<String> heard, String callback) {
        System.out.println("game heard: " + callback);
        // heard keeps callbacks in arrival order, which is what the assertions compare.
        heard.add(callback);
    }

    static RewardedAdCallbackListener.Stub rewardedListener(List<String> heard) {
        return new RewardedAdCallbackListener.Stub() {
            @Override public void onRewardedAdLoaded() { hear(heard, "onRewardedAdLoaded"); }
            @Override public void onRewardedAdFailed(String error) { hear(heard, "onRewardedAdFailed " + error); }
            @Override public void onRewardedAdClosed() { hear(heard, "onRewardedAdClosed"); }
            @Override public void onUserEarnedReward() { hear(heard, "onUserEarnedReward"); }
        };
    }

    static InterstitialAdCallbackListener.Stub interstitialListener(List<String> heard) {
        return new InterstitialAdCallbackListener.Stub() {
            @Override public void onAdLoaded() { hear(heard, "onAdLoaded"); }
            @Override public void onAdFailedToShow(String error) { hear(heard, "onAdFailedToShow " + error); }
            @Override public void onAdClosed() { hear(heard, "onAdClosed"); }
        };
    }
}
