// Stand-in for the Yandex Mobile Ads SDK class InterstitialAdLoader.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {}

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is fetched here: only the ad unit id's prefix decides success, unlike the SDK's
     * network load.
     */
    public void loadAd(AdRequestConfiguration configuration) {
        String id = configuration.getAdUnitId();
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdLoadListener l = listener;
            if (l == null) return;
            if (id != null && (id.startsWith("R-M-") || id.startsWith("demo-"))) l.onAdLoaded(new InterstitialAd());
            else l.onAdFailedToLoad(new AdRequestError(2, "Invalid ad unit id: " + id));
        });
    }
}
