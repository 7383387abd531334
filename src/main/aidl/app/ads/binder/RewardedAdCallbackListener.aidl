package app.ads.binder;

interface RewardedAdCallbackListener {
    void onRewardedAdLoaded();
    void onRewardedAdFailed(String error);
    void onRewardedAdClosed();
    void onUserEarnedReward();
}
