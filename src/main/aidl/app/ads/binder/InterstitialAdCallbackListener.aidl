package app.ads.binder;

interface InterstitialAdCallbackListener {
    void onAdLoaded();
    void onAdFailedToShow(String error);
    void onAdClosed();
}
