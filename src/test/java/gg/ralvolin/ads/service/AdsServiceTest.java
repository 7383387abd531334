/*
 * Checks the ad service's contract from the game's side under Robolectric, reusing the example's
 * helpers. Each test sets device and network state, binds, and registers the shared listeners. It
 * then drives one of two paths. On the desktop path an activity hosting a web page starts and is
 * driven through its gmApi bridge. On the cloud path a SHOW_AD intent goes to the player service,
 * and results come back through its receiverTag and through app broadcasts. Every outcome is
 * asserted on heard, the ordered list of callbacks. Requests and answers alternate because the
 * service refuses a second request of a kind until the first ends, fails or times out.
 */
package gg.ralvolin.ads.service;

import static gg.ralvolin.ads.service.AdsServiceExample.bind;
import static gg.ralvolin.ads.service.AdsServiceExample.call;
import static gg.ralvolin.ads.service.AdsServiceExample.device;
import static gg.ralvolin.ads.service.AdsServiceExample.gmApi;
import static gg.ralvolin.ads.service.AdsServiceExample.hear;
import static gg.ralvolin.ads.service.AdsServiceExample.interstitialListener;
import static gg.ralvolin.ads.service.AdsServiceExample.openPage;
import static gg.ralvolin.ads.service.AdsServiceExample.rewardedListener;
import static gg.ralvolin.ads.service.AdsServiceExample.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ads.binder.IAdsInterface;
import app.ads.binder.InterstitialAdCallbackListener;
import app.ads.binder.RewardedAdCallbackListener;

import com.android.internal.os.IResultReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsServiceTest {
    /**
     * Default page address; the tests expect the ad type appended as an adType query parameter,
     * and the system-property test replaces the base.
     */
    private static final String PAGE = "https://cloudplayer.example/apps/adsdk/rewarded.html";
    private static final String GAME = "com.example.game";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * In the timeout test callbacks arrive during Thread.sleep, so from another thread than the
     * one reading the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final RewardedAdCallbackListener.Stub rewarded = rewardedListener(heard);
    private final InterstitialAdCallbackListener.Stub interstitial = interstitialListener(heard);
    private IAdsInterface ads;

    /**
     * May be called more than once in a test; each call binds a new service instance and registers
     * the same two listeners on it.
     */
    private void start(boolean nowgg, boolean bluestacks, boolean network) throws Exception {
        device(app, nowgg, bluestacks, network);
        ads = bind();
        ads.registerRewardedListener(rewarded);
        ads.registerInterstitialListener(interstitial);
    }

    /** The cloud player's broadcast on the app context. */
    private void player(String msgType, String key, String value) {
        // Sent on the app context rather than through LocalBroadcastManager; the first test shows
        // the service hears both. Only the extra named by key is set, and a null value still puts
        // that key.
        app.sendBroadcast(new Intent("ADS_SERVICE_CALLBACK").putExtra("msgType", msgType).putExtra(key, value));
        idleMainLooper();
    }

    /** The cloud player's answer through the request's receiverTag, over its binder. */
    private static void answer(Intent request, int code, String msg) throws Exception {
        // The receiver is written to a parcel and its binder read back, so the answer goes through
        // the IResultReceiver binder as a reply from another process would.
        ResultReceiver tag = request.getParcelableExtra("receiverTag");
        Parcel parcel = Parcel.obtain();
        tag.writeToParcel(parcel, 0);
        // Rewinding is needed before reading, or readStrongBinder starts after the written data.
        parcel.setDataPosition(0);
        Bundle data = new Bundle();
        data.putString("msg", msg);
        IResultReceiver.Stub.asInterface(parcel.readStrongBinder()).send(code, data);
        parcel.recycle();
    }

    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startsRegistersReceiversAndBinds() throws Exception {
        device(app, true, true, true);
        ServiceController<AdsService> controller = Robolectric.buildService(AdsService.class).create();
        IAdsInterface binder = IAdsInterface.Stub.asInterface(controller.get().onBind(new Intent()));
        binder.registerRewardedListener(rewarded);
        // The service asks both to be restarted and to have its last intent redelivered, so the
        // two flags are compared ORed together.
        assertEquals(Service.START_REDELIVER_INTENT | Service.START_STICKY,
                controller.get().onStartCommand(new Intent(), 0, 1));

        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        Intent earned = new Intent("ADS_SERVICE_CALLBACK").putExtra("msgType", "rewardEarned");
        // True means a receiver for this action is registered with LocalBroadcastManager.
        assertTrue(local.sendBroadcast(earned));
        player("rewardEarned", "value", null);
        // One callback per channel proves the service listens both locally and on the app context.
        assertEquals(List.of("onUserEarnedReward", "onUserEarnedReward"), heard);

        controller.destroy();
        // No receiver matching on the app context after destroy shows onDestroy unregisters it.
        assertTrue(shadowOf(app).getReceiversForIntent(earned).isEmpty());
    }

    @Test
    public void rewardedAdOnDesktopPlayer() throws Exception {
        start(true, true, true);
        // Makes the calling uid resolve to the game's package name.
        shadowOf(app.getPackageManager()).setPackagesForCallingUid(GAME);
        ads.requestAd(GAME);
        Intent started = shadowOf(app).peekNextStartedActivity();
        assertEquals(AdsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rewarded", started.getStringExtra("adType"));
        assertEquals(GAME, started.getStringExtra("pkgName"));
        // NEW_TASK is required to start an activity from a service context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        AdsActivity page = openPage(app);
        assertEquals(PAGE + "?adType=rewarded", webView(page).getLastLoadedUrl());
        call(gmApi(page), "adStatus", "rewarded", "visible");
        call(gmApi(page), "rewardEarned");
        // rewardEarned alone leaves the page open; only dismiss or adFailed finishes it.
        assertFalse(page.isFinishing());
        call(gmApi(page), "adStatus", "rewarded", "dismiss");
        assertTrue(page.isFinishing());

        // A second rewarded request is accepted because dismiss ended the first.
        ads.requestAd(GAME);
        page = openPage(app);
        call(gmApi(page), "adStatus", "rewarded", "adFailed");
        assertTrue(page.isFinishing());
        // The page's adFailed carries no text, so the listener gets the fixed message An error
        // occurred.
        assertEquals(List.of("onRewardedAdLoaded", "onUserEarnedReward", "onRewardedAdClosed",
                "onRewardedAdFailed An error occurred"), heard);
    }

    @Test
    public void interstitialAdOnDesktopPlayer() throws Exception {
        start(true, true, true);
        ads.showRewardedAd(GAME);
        AdsActivity page = openPage(app);
        assertEquals(PAGE + "?adType=interstitial", webView(page).getLastLoadedUrl());
        call(gmApi(page), "adStatus", "interstitial", "visible");
        assertFalse(page.isFinishing());
        call(gmApi(page), "adStatus", "interstitial", "dismiss");
        assertTrue(page.isFinishing());

        ads.showRewardedAd(GAME);
        page = openPage(app);
        call(gmApi(page), "adStatus", "interstitial", "adFailed");
        assertTrue(page.isFinishing());
        assertEquals(List.of("onAdLoaded", "onAdClosed", "onAdFailedToShow An error occurred"), heard);
    }

    @Test
    public void bothKindsOnCloudPlayer() throws Exception {
        // With the desktop feature cleared no activity starts; the request instead becomes a
        // service intent addressed to the player component.
        start(true, false, true);
        ads.requestAd(GAME);
        Intent request = nextStartedService();
        assertEquals("SHOW_AD", request.getAction());
        assertEquals(new ComponentName("gg.ralvolin.player", "gg.ralvolin.player.service.RewardsServiceImpl"),
                request.getComponent());
        assertEquals("ADS::showRewardedVideoAd", request.getStringExtra("messageType"));
        Bundle data = request.getBundleExtra("dataChannelBundle");
        assertEquals("ADSshowRewardedVideoAd", data.getString("command"));
        assertEquals("ADS-SDK", data.getString("sdk-type"));
        assertEquals(GAME, data.getString("pkgName"));
        // Result code 0 counts as accepted whatever msg says, so the no fill answer below adds no
        // callback; progress and failure arrive only through the player's broadcasts.
        answer(request, 0, "success");
        player("adStatus", "value", "visible");
        player("rewardEarned", "value", null);
        // The cloud rewarded close is sent as dismissed, while the interstitial and page statuses
        // use dismiss.
        player("adStatus", "value", "dismissed");
        ads.requestAd(GAME);
        answer(nextStartedService(), 0, "no fill");
        // adFailed carries its text in the error extra, which reaches the listener unchanged.
        player("adFailed", "error", "no fill");

        ads.showRewardedAd(GAME);
        request = nextStartedService();
        assertEquals("ADS::showInterstitialAd", request.getStringExtra("messageType"));
        assertEquals("ADSshowInterstitialAd", request.getBundleExtra("dataChannelBundle").getString("command"));
        player("interstitialAdStatus", "value", "visible");
        player("interstitialAdStatus", "value", "dismiss");
        ads.showRewardedAd(GAME);
        // The load-failure broadcast alone ends the second interstitial; its request intent is not
        // examined.
        player("interstitialAdLoadFailed", "value", "no fill");

        assertEquals(List.of("onRewardedAdLoaded", "onUserEarnedReward", "onRewardedAdClosed",
                "onRewardedAdFailed no fill", "onAdLoaded", "onAdClosed", "onAdFailedToShow no fill"), heard);
    }

    @Test
    public void failedResultFromCloudPlayerResetsState() throws Exception {
        start(true, false, true);
        ads.requestAd(GAME);
        // A non-zero code fails the request with a fixed internal-error message, ignores msg, and
        // clears that kind's pending state. That is why the next two requests each start a service
        // and add no callback.
        answer(nextStartedService(), 1, null);
        ads.showRewardedAd(GAME);
        answer(nextStartedService(), 1, null);
        assertEquals(List.of("onRewardedAdFailed Rewarded Ad : Internal error",
                "onAdFailedToShow InterstitialAd : Internal error"), heard);

        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);
        assertNotNull(nextStartedService());
        assertNotNull(nextStartedService());
        assertEquals(2, heard.size());
    }

    @Test
    public void refusesWithItsOwnMessageAndOpensNothing() throws Exception {
        // a second request of a kind, while requested and then while showing
        start(true, true, true);
        // The first request of each kind starts a page; the repeats are refused while requested.
        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);
        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);
        // openPage takes the started activities in order, rewarded first, then interstitial;
        // visible moves each into showing and gives its loaded callback.
        call(gmApi(openPage(app)), "adStatus", "rewarded", "visible");
        call(gmApi(openPage(app)), "adStatus", "interstitial", "visible");
        // Requests are still refused while showing, not just while requested.
        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);

        // Without either feature the device check refuses; with the features but no network the
        // connectivity check refuses. Neither opens anything.
        start(false, false, true);
        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);
        start(true, true, false);
        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);
        // Both pages were already taken by openPage, so any activity left here would come from a
        // refused request.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(nextStartedService());
        assertEquals(List.of(
                "onRewardedAdFailed RewardedAd : An ad was already requested",
                "onAdFailedToShow InterstitialAd : An ad was already requested",
                "onRewardedAdLoaded", "onAdLoaded",
                "onRewardedAdFailed RewardedAd : An ad was already requested",
                "onAdFailedToShow InterstitialAd : An ad was already requested",
                "onRewardedAdFailed RewardedAd : Cannot show Ad : running on non-supported device",
                "onAdFailedToShow InterstitialAd : Cannot show Ad : running on non-supported device",
                "onRewardedAdFailed RewardedAd : No Internet connection available",
                "onAdFailedToShow InterstitialAd : No Internet connection available"), heard);
    }

    @Test
    public void unregisteredListenersHearNothing() throws Exception {
        start(true, false, true);
        player("rewardEarned", "value", null);
        player("interstitialAdStatus", "value", "visible");
        // Unregistering the same stub instance removes it, so the later broadcasts reach no
        // listener.
        ads.unregisterRewardedListener(rewarded);
        ads.unregisterInterstitialListener(interstitial);
        player("rewardEarned", "value", null);
        player("interstitialAdStatus", "value", "dismiss");
        // interstitialAdStatus visible is delivered as onAdLoaded.
        assertEquals(List.of("onUserEarnedReward", "onAdLoaded"), heard);
    }

    @Test
    public void deadOrLeavingListenersCostTheOthersNoCallback() throws Exception {
        start(true, false, true);
        // a game whose process died: each call to its listeners fails
        Binder dead = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Every transaction fails as a dead remote process would, so each callback to
                // these listeners throws.
                throw new DeadObjectException();
            }
        };
        ads.registerRewardedListener(RewardedAdCallbackListener.Stub.asInterface(dead));
        ads.registerInterstitialListener(InterstitialAdCallbackListener.Stub.asInterface(dead));
        // two games that stop listening once their ad is closed
        for (int n = 0; n < 2; n++) {
            ads.registerRewardedListener(new RewardedAdCallbackListener.Stub() {
                @Override public void onRewardedAdLoaded() {}
                @Override public void onRewardedAdFailed(String error) {}
                @Override public void onUserEarnedReward() {}
                @Override public void onRewardedAdClosed() throws RemoteException {
                    // The listener removes itself during delivery. The three expected closes, two
                    // from these listeners and one from the shared one, show that every listener
                    // registered when the broadcast arrived still hears it.
                    ads.unregisterRewardedListener(this);
                    hear(heard, "onRewardedAdClosed");
                }
            });
        }
        player("rewardEarned", "value", null);
        player("adStatus", "value", "dismissed");
        player("interstitialAdStatus", "value", "visible");
        player("interstitialAdStatus", "value", "dismiss");
        // The dead listeners add nothing and stop nothing: each live listener hears every event
        // once.
        assertEquals(List.of("onUserEarnedReward", "onRewardedAdClosed", "onRewardedAdClosed", "onRewardedAdClosed",
                "onAdLoaded", "onAdClosed"), heard);
    }

    @Test
    public void stuckStateIsResetAfterTwoMinutes() throws Exception {
        start(true, true, true);
        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);
        // This first page never reports visible, so rewarded stays requested while the
        // interstitial becomes showing.
        openPage(app);
        call(gmApi(openPage(app)), "adStatus", "interstitial", "visible");
        // The reset happens off the test thread, so the test sleeps in real time past two minutes,
        // with three seconds to spare.
        Thread.sleep(TimeUnit.MINUTES.toMillis(2) + 3000);

        // Four callbacks: onAdLoaded from visible, then on reset the rewarded failure followed by
        // its close, and the interstitial close.
        assertEquals(4, heard.size());
        assertTrue(heard.indexOf("onRewardedAdFailed RewardedAd : Some error") < heard.indexOf("onRewardedAdClosed"));
        assertTrue(heard.containsAll(List.of("onAdLoaded", "onRewardedAdFailed RewardedAd : Some error", "onAdClosed")));
        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);
        // Both kinds accept requests again after the reset, each starting a page.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pageBridgeGivesAppInfoClosesAndIgnoresBack() throws Exception {
        start(true, true, true);
        shadowOf(app.getPackageManager()).setPackagesForCallingUid(GAME);
        ads.showRewardedAd(GAME);
        AdsActivity page = openPage(app);
        // getAppInfo returns a JSON string holding the calling package's name and the tag
        // appPlayer.
        JSONObject info = new JSONObject((String) call(gmApi(page), "getAppInfo"));
        assertEquals(GAME, info.getString("packageName"));
        assertEquals("appPlayer", info.getString("tag"));
        // Back is ignored while the ad page is up, so the activity keeps running.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        // a link off the ad page's host opens outside the page and its bridge
        WebView view = page.findViewById(R.id.webView);
        WebViewClient client = webView(page).getWebViewClient();
        // A link to another host returns true and goes to an ACTION_VIEW intent, so the web view
        // never loads it and the bridge never sees it.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://advertiser.example/offer"));
        assertEquals(PAGE + "?adType=interstitial", webView(page).getLastLoadedUrl());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://advertiser.example/offer", browser.getDataString());
        // A link on the page's own host also returns true, but it is loaded into the same view by
        // the override itself.
        assertTrue(client.shouldOverrideUrlLoading(view, PAGE + "?step=2"));
        assertEquals(PAGE + "?step=2", webView(page).getLastLoadedUrl());
        call(gmApi(page), "closeWebview");
        assertTrue(page.isFinishing());
    }

    @Test
    public void invalidStatusClosesPageAndServiceKeepsAnswering() throws Exception {
        start(true, true, true);
        ads.requestAd(GAME);
        ads.showRewardedAd(GAME);
        AdsActivity rewardedPage = openPage(app);
        AdsActivity interstitialPage = openPage(app);
        // An unknown status finishes the page and is logged under the AdsActivity tag, but gives
        // no callback.
        call(gmApi(rewardedPage), "adStatus", "rewarded", "bogus");
        call(gmApi(interstitialPage), "adStatus", "interstitial", "bogus");
        assertTrue(rewardedPage.isFinishing());
        assertTrue(interstitialPage.isFinishing());
        assertEquals(2, ShadowLog.getLogsForTag("AdsActivity").stream()
                .filter(log -> log.msg.contains("Invalid message: bogus")).count());

        // The rewarded state still counts as requested after the unknown status, so a new request
        // is refused.
        ads.requestAd(GAME);
        assertEquals(List.of("onRewardedAdFailed RewardedAd : An ad was already requested"), heard);
    }

    @Test
    public void pageAddressComesFromSystemProperty() throws Exception {
        // The override must come before start so the page address is read from it; the ad type is
        // still appended.
        ShadowSystemProperties.override("bst.config.ads_url", "https://ads.test/page.html");
        start(true, true, true);
        ads.requestAd(GAME);
        assertEquals("https://ads.test/page.html?adType=rewarded", webView(openPage(app)).getLastLoadedUrl());
    }
}
