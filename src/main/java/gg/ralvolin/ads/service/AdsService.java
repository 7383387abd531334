/*
 * Bound service through which client apps request rewarded or interstitial ads and get results
 * back through listener callbacks they register. Each request checks the device type, found once
 * in onCreate, and a per-type state: 0 idle, 1 requested, 2 showing. On the cloud device type the
 * request goes to a fixed external service together with a ResultReceiver; otherwise the service
 * opens AdsActivity. Progress returns as ADS_SERVICE_CALLBACK broadcasts, which the receiver
 * registered in onCreate turns into state changes and listener notifications. Every non-idle state
 * starts a two-minute timer that forces the state back to idle, so one lost callback cannot block
 * later requests.
 */
package gg.ralvolin.ads.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ads.binder.IAdsInterface;
import app.ads.binder.InterstitialAdCallbackListener;
import app.ads.binder.RewardedAdCallbackListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AdsService extends Service  {

    private static final String TAG = "AdsService";
    /**
     * Created and registered in onCreate, unregistered in onDestroy. It is the single handler for
     * both local and context-wide callback broadcasts.
     */
    BroadcastReceiver messageReceiver;
    // 0 = unsupported device, 1 = app player, 2 = cloud player
    private int deviceType;
    /**
     * Set by resolveCallingPackage just before launchAdActivity reads it. Only the activity path
     * sets it; the cloud path uses the client-supplied pkgName instead.
     */
    private String callingPackage;

    // ad states: 0 = idle, 1 = requested, 2 = showing
    private int rewardedState = 0;
    private int interstitialState = 0;
    /**
     * Both timers are replaced on every state change, because a cancelled Timer cannot schedule
     * again.
     */
    Timer interstitialTimer = new Timer();
    Timer rewardedTimer = new Timer();
    /**
     * RemoteCallbackList tracks listeners from other processes and drops those whose process dies,
     * so broadcasts only reach live clients.
     */
    private RemoteCallbackList<RewardedAdCallbackListener> rewardedCallbacks = new RemoteCallbackList<>();
    private RemoteCallbackList<InterstitialAdCallbackListener> interstitialCallbacks = new RemoteCallbackList<>();

    /**
     * Builds the start intent for the fixed external component with action SHOW_AD. Example:
     * "rewarded" (in any case) gives command ADSshowRewardedVideoAd, messageType
     * ADS::showRewardedVideoAd and a RewardedResultReceiver. Every other value takes the
     * interstitial branch. Command, sdk-type and pkgName travel inside the dataChannelBundle
     * extra, while messageType and receiverTag are top-level extras.
     */
    private Intent buildShowAdIntent(String adType, String pkgName) {
        Bundle data = new Bundle();
        ComponentName componentName = new ComponentName("gg.ralvolin.player", "gg.ralvolin.player.service.RewardsServiceImpl");
        Intent intent = new Intent();

        String messageType;
        if(adType.equalsIgnoreCase("rewarded")){
            data.putString("command", "ADSshowRewardedVideoAd");
            // A receiver built with a null Handler runs onReceiveResult on whatever thread
            // delivers the result.
            intent.putExtra("receiverTag", cloneResultReceiver(new RewardedResultReceiver(null)));
            messageType = "ADS::showRewardedVideoAd";
        } else {
            data.putString("command", "ADSshowInterstitialAd");
            intent.putExtra("receiverTag", cloneResultReceiver(new InterstitialResultReceiver(null)));
            messageType = "ADS::showInterstitialAd";
        }

        intent.putExtra("messageType", messageType);
        data.putString("sdk-type", "ADS-SDK");
        data.putString("pkgName", pkgName);

        intent.setAction("SHOW_AD");
        intent.putExtra("dataChannelBundle", data);
        intent.setComponent(componentName);
        return intent;
    }

    // Round-trips the receiver through a Parcel so it can be handed to another process
    private ResultReceiver cloneResultReceiver(ResultReceiver receiver) {
        // The receiver writes only its binder into the parcel, so the copy is a plain
        // ResultReceiver that the other process can read without knowing this subclass. Sends on
        // the copy still reach the original's onReceiveResult. The position must be reset to 0
        // before reading, or the read starts past the written data.
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver clonedReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return clonedReceiver;
    }


    /**
     * Calls come in from client processes on binder threads. Every client bound to this service
     * gets this same object, so all clients share one state per ad type and one listener list per
     * type.
     */
    private final IAdsInterface.Stub binder = new IAdsInterface.Stub() {

        @Override
        public void requestAd(String pkgName) {
            if (!isDeviceSupported()) {
                Log.w(TAG, "RewardedAd : Cannot show Ad : running on non-supported device");
                notifyRewardedFailed("RewardedAd : Cannot show Ad : running on non-supported device");
                return;
            }
            if (rewardedState != 0) {
                Log.w(TAG, "RewardedAd : Cannot show Ad : An ad was already requested");
                notifyRewardedFailed("RewardedAd : An ad was already requested");
                return;
            }
            Log.d(TAG, "RewardedAd : Received showAd request from Client..");
            // The cloud path neither checks connectivity nor resolves the caller. It forwards the
            // pkgName the client passed. The other path ignores that argument and works out the
            // caller from the binder uid instead.
            if (deviceType == 2) {
                startService(buildShowAdIntent("rewarded", pkgName));
            } else {
                if(!AdsUtils.isInternetConnected(getBaseContext())) {
                    Log.d(TAG, "RewardedAd : No Internet connection available");
                    notifyRewardedFailed("RewardedAd : No Internet connection available");
                    return;
                }
                // Must run here, inside the incoming binder call, because Binder.getCallingUid
                // reports the client's uid only while that transaction is being handled.
                resolveCallingPackage();
                launchAdActivity("rewarded");
            }

            setRewardedState(1);
        }

        @Override
        public void registerRewardedListener(RewardedAdCallbackListener listener) {
            rewardedCallbacks.register(listener);
        }

        @Override
        public void unregisterRewardedListener(RewardedAdCallbackListener listener) {
            rewardedCallbacks.unregister(listener);
        }

        @Override
        public void showRewardedAd(String pkgName) {
            if (!isDeviceSupported()) {
                Log.w(TAG, "InterstitialAd : Cannot show Ad : running on non-supported device");
                notifyInterstitialFailed("InterstitialAd : Cannot show Ad : running on non-supported device");
                return;
            }
            if (interstitialState != 0) {
                Log.w(TAG, "InterstitialAd : Cannot show Ad : An ad was already requested");
                notifyInterstitialFailed("InterstitialAd : An ad was already requested");
                return;
            }
            Log.d(TAG, "InterstitialAd : Received interstitial showAd request from Client..");
            if (deviceType == 2) {
                startService(buildShowAdIntent("interstitial", pkgName));
            } else {
                if(!AdsUtils.isInternetConnected(getBaseContext())) {
                    notifyInterstitialFailed("InterstitialAd : No Internet connection available");
                    return;
                }
                resolveCallingPackage();
                launchAdActivity("interstitial");
            }

            setInterstitialState(1);
        }

        @Override
        public void registerInterstitialListener(InterstitialAdCallbackListener listener) {
            interstitialCallbacks.register(listener);
        }

        @Override
        public void unregisterInterstitialListener(InterstitialAdCallbackListener listener) {
            interstitialCallbacks.unregister(listener);
        }
    };
    /**
     * Cancels and replaces the timer on every change, so at most one timeout is pending. The task
     * reads the field when it fires. If the state is 1 after two minutes, listeners get a failure,
     * then a close, and the state returns to 0. If it is 2, they get only the close. Calling
     * cancel from inside the running task is allowed; that task simply becomes the timer's last.
     */
    private void setInterstitialState(int state) {
        Log.d(TAG, "InterstitialAd : Changing State to " + state);
        interstitialState = state;
        interstitialTimer.cancel();
        interstitialTimer = new Timer();
        if (interstitialState != 0) {
            interstitialTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (interstitialState == 2) {
                        Log.w(TAG, "InterstitialAd : Stuck in AD_SHOWING state since last 2 minutes, resetting state.");
                    } else if (interstitialState == 1) {
                        Log.d(TAG, "InterstitialAd : Stuck in AD_REQUESTED state since last 2 minutes, resetting state.");
                        notifyInterstitialFailed("Some error");
                    } else {
                        return;
                    }
                    notifyInterstitialDismissed();
                    setInterstitialState(0);
                }
            }, TimeUnit.MINUTES.toMillis(2));
        }
    }

    /**
     * Only device types 1 and 2 accept requests. Type 0 fails every request at once.
     */
    private boolean isDeviceSupported() {
        if (deviceType == 2 || deviceType == 1) {
            return true;
        }
        return false;
    }

    /**
     * Runs once from onCreate, so the type is fixed for the service's lifetime. The first system
     * feature must be present for any support; if the second feature is also present the type is
     * 1, otherwise 2.
     */
    private void detectDeviceType() {
        if (getPackageManager().hasSystemFeature("android.hardware.nowgg")) {
            if (getPackageManager().hasSystemFeature("android.hardware.bluestacks")) {
                Log.d(TAG, "Running on desktop player");
                deviceType = 1;
            } else {
                Log.d(TAG, "Running on cloud player");
                deviceType = 2;
            }
        } else {
            deviceType = 0;
            Log.d(TAG, "Running on unsupported device");
        }
    }

    private void resolveCallingPackage() {
        int callingUid = Binder.getCallingUid();
        Log.d(TAG, "callingUid: " + callingUid);
        try {
            // getPackagesForUid returns every package sharing the uid, and this takes the first. A
            // null or empty result throws, and the catch then falls back to this service's own
            // package name.
            callingPackage = getPackageManager().getPackagesForUid(callingUid)[0];

        } catch (Exception ex) {
            callingPackage = "gg.ralvolin.ads.service";
        }
    }

    /**
     * Same timeout scheme as setInterstitialState, except the task tests the state value it was
     * scheduled with rather than the field. Since every change replaces the timer, both amount to
     * the same check. Example: after setRewardedState(2), if no dismiss arrives within two
     * minutes, listeners get onRewardedAdClosed and the state returns to 0.
     */
    private void setRewardedState(int state) {
        Log.d(TAG, "RewardedAd : Changing State to " + state);
        rewardedState = state;
        rewardedTimer.cancel();
        rewardedTimer = new Timer();
        if (state != 0) {
            rewardedTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (state == 2) {
                        Log.w(TAG, "RewardedAd : Stuck in AD_SHOWING state since last 2 minutes, resetting state.");
                    } else if (state == 1) {
                        Log.d(TAG, "RewardedAd : Stuck in AD_REQUESTED state since last 2 minutes, resetting state.");
                        notifyRewardedFailed("RewardedAd : Some error");
                    } else {
                        return;
                    }
                    notifyRewardedDismissed();
                    setRewardedState(0);
                }
            }, TimeUnit.MINUTES.toMillis(2));
        }
    }

    /**
     * Any type other than "rewarded" (in any case) opens the interstitial variant.
     * FLAG_ACTIVITY_NEW_TASK is needed because a service context has no task to start an activity
     * into.
     */
    private void launchAdActivity(String type) {
        Intent adIntent = new Intent(getBaseContext(), AdsActivity.class);
        if(type.equalsIgnoreCase("rewarded")){
            adIntent.putExtra("adType", "rewarded");
        } else {
            adIntent.putExtra("adType", "interstitial");
        }
        adIntent.putExtra("pkgName", callingPackage);
        adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(adIntent);
    }

    /**
     * Every notify method follows the same pattern. beginBroadcast snapshots the live listeners,
     * each call gets its own try so one failing client does not stop the rest, and finishBroadcast
     * must close the snapshot. The outer catch keeps any failure from reaching the caller. Here
     * each rewarded listener gets onRewardedAdClosed.
     */
    public void notifyRewardedDismissed() {
        Log.d(TAG, "RewardedAd : Sending callback for sendAdDismissedCallback");
        try {
            int count = rewardedCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                RewardedAdCallbackListener callback = rewardedCallbacks.getBroadcastItem(i);
                try {
                    callback.onRewardedAdClosed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            rewardedCallbacks.finishBroadcast();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returns the same stub to every binding client.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY is 1 and START_REDELIVER_INTENT is 3, so the OR is 3, which is
        // START_REDELIVER_INTENT.
        return START_REDELIVER_INTENT | START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // Must come before any request, because isDeviceSupported and the cloud branch read
        // deviceType.
        detectDeviceType();

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msgType = intent.getStringExtra("msgType");
                Log.d(TAG, "Received broadcast: " + msgType);
                // Drops intents with no msgType, such as those AdsActivity sends for an unknown
                // page message.
                if (msgType == null) return;
                switch (msgType) {

                    case "adStatus":
                        String msg = intent.getStringExtra("value");
                        // "visible" means the ad is on screen (state 2). Any other value is
                        // treated as the end of the ad.
                        if(msg.equals("visible")){
                            notifyRewardedShown();
                            setRewardedState(2);
                        }
                        else {
                            notifyRewardedDismissed();
                            setRewardedState(0);
                        }
                        break;
                    case "adFailed":
                        String error = intent.getStringExtra("error");
                        // The state is reset before listeners hear of the failure, so a new
                        // request they make in response is not refused as already requested.
                        setRewardedState(0);
                        notifyRewardedFailed(error);
                        break;
                    // Leaves the state alone, because the ad stays up until its own dismiss
                    // arrives.
                    case "rewardEarned":
                        notifyRewardEarned();
                        break;

                    case "interstitialAdStatus":
                        String value = intent.getStringExtra("value");
                        if(value.equals("visible")){
                            notifyInterstitialShown();
                            setInterstitialState(2);
                        }
                        else{
                            notifyInterstitialDismissed();
                            setInterstitialState(0);
                        }
                        break;

                    case "interstitialAdLoadFailed":
                        // Interstitial failure text comes from "value", matching where AdsActivity
                        // puts it.
                        String errorMsg = intent.getStringExtra("value");
                        setInterstitialState(0);
                        notifyInterstitialFailed(errorMsg);
                        break;

                }
            }
        };
        // The same receiver is registered with both the context and LocalBroadcastManager.
        // AdsActivity's local broadcasts and context-wide broadcasts with this action therefore
        // reach one handler.
        getBaseContext().registerReceiver(messageReceiver, new IntentFilter("ADS_SERVICE_CALLBACK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver, new IntentFilter("ADS_SERVICE_CALLBACK"));
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        if (messageReceiver != null) {
            // Both registrations are removed, mirroring the pair made in onCreate.
            getBaseContext().unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        }
        // Cancelling both timers ensures no timeout task notifies listeners after the service is
        // gone.
        rewardedTimer.cancel();
        interstitialTimer.cancel();
        // kill unregisters every listener, so later broadcasts find none.
        rewardedCallbacks.kill();
        interstitialCallbacks.kill();
        super.onDestroy();
    }

    /**
     * Sends onAdClosed to every interstitial listener. It is called on dismiss and at the end of
     * every interstitial timeout.
     */
    public void notifyInterstitialDismissed() {
        Log.d(TAG, "InterstitialAd : sendAdInterstitialDismissedCallback() called");
        try {
            int count = interstitialCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                InterstitialAdCallbackListener callback = interstitialCallbacks.getBroadcastItem(i);
                try {
                    callback.onAdClosed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            interstitialCallbacks.finishBroadcast();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends onRewardedAdFailed with the given text. That text is null when the failure broadcast
     * carried no "error" extra.
     */
    public void notifyRewardedFailed(String error) {
        Log.d(TAG, "RewardedAd : Sending callback for sendAdFailedCallback");
        try {
            int count = rewardedCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                RewardedAdCallbackListener callback = rewardedCallbacks.getBroadcastItem(i);
                try {
                    callback.onRewardedAdFailed(error);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            rewardedCallbacks.finishBroadcast();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends onAdFailedToShow to interstitial listeners for refused requests, timeouts and failures
     * the page reports.
     */
    public void notifyInterstitialFailed(String description) {
        Log.d(TAG, "InterstitialAd : sendAdFailedInterstitialCallback() called with: error = [" + description + "]");
        try {
            int count = interstitialCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                InterstitialAdCallbackListener callback = interstitialCallbacks.getBroadcastItem(i);
                try {
                    callback.onAdFailedToShow(description);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            interstitialCallbacks.finishBroadcast();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends onRewardedAdLoaded once the page reports the ad as visible, not when loading ends.
     */
    public void notifyRewardedShown() {
        Log.d(TAG, "RewardedAd : Sending callback for sendAdShownCallback");
        try {
            int count = rewardedCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                RewardedAdCallbackListener callback = rewardedCallbacks.getBroadcastItem(i);
                try {
                    callback.onRewardedAdLoaded();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            rewardedCallbacks.finishBroadcast();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends onAdLoaded to interstitial listeners when the page reports the ad as visible.
     */
    public void notifyInterstitialShown() {
        Log.d(TAG, "InterstitialAd : sendAdShownInterstitialCallback() called");
        try {
            int count = interstitialCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                InterstitialAdCallbackListener callback = interstitialCallbacks.getBroadcastItem(i);
                try {
                    callback.onAdLoaded();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            interstitialCallbacks.finishBroadcast();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends onUserEarnedReward to every rewarded listener, with no state change.
     */
    public void notifyRewardEarned() {
        Log.d(TAG, "RewardedAd : Sending callback for sendRewardEarned");
        try {
            int count = rewardedCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                RewardedAdCallbackListener callback = rewardedCallbacks.getBroadcastItem(i);
                try {
                    callback.onUserEarnedReward();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            rewardedCallbacks.finishBroadcast();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gets the external service's answer to a forwarded rewarded request. Code 0 leaves the state
     * at 1; only the timer or a later callback broadcast moves it on. The "msg" text is only
     * logged. Any other code resets the state and reports a failure.
     */
    class RewardedResultReceiver extends ResultReceiver {
        public RewardedResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    String msg = resultData.getString("msg");
                    Log.d(TAG, "Rewarded Ad : Received message :" + msg + " from gg.ralvolin.player AdsService");
                    if (msg.equals("success")) {
                        Log.w(TAG, "Rewarded Ad : Sent rewardedshowad to frontend");
                    } else {
                        Log.w(TAG, "Rewarded Ad : Cannot show Ad. Error :" + msg);
                    }
                    break;
                default:
                    Log.w(TAG, "Rewarded Ad : Cannot show Ad: Error");
                    setRewardedState(0);
                    notifyRewardedFailed("Rewarded Ad : Internal error");
                    break;
            }
        }
    }

    /**
     * Handles the interstitial request in the same way. Code 0 only logs, and any other code
     * resets interstitialState and notifies interstitial listeners.
     */
    class InterstitialResultReceiver extends ResultReceiver {
        public InterstitialResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 0:
                    String msg = resultData.getString("msg");
                    Log.d(TAG, "InterstitialAd : Received message :" + msg + " from gg.ralvolin.player AdsService");
                    if (msg.equals("success")) {
                        Log.w(TAG, "InterstitialAd : Sent interstitialshowad to frontend");
                    } else {
                        Log.w(TAG, "InterstitialAd : Cannot show Ad. Error :" + msg);
                    }
                    break;
                default:
                    Log.w(TAG, "InterstitialAd : Cannot show Ad: Error");
                    setInterstitialState(0);
                    notifyInterstitialFailed("InterstitialAd : Internal error");
                    break;
            }
        }
    }
}
