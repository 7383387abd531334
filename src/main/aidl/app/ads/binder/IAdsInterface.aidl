package app.ads.binder;

import app.ads.binder.InterstitialAdCallbackListener;
import app.ads.binder.RewardedAdCallbackListener;

interface IAdsInterface {
    void requestAd(String pkgName);
    void showRewardedAd(String pkgName);
    void registerRewardedListener(RewardedAdCallbackListener listener);
    void unregisterRewardedListener(RewardedAdCallbackListener listener);
    void registerInterstitialListener(InterstitialAdCallbackListener listener);
    void unregisterInterstitialListener(InterstitialAdCallbackListener listener);
}
