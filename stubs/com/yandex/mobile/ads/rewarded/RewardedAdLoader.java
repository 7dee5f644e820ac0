// Stand-in for the Yandex Mobile Ads SDK class RewardedAdLoader.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class RewardedAdLoader {
    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {}

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is fetched here: only the ad unit id's prefix decides loaded or failed, unlike the
     * SDK's network load.
     */
    public void loadAd(AdRequestConfiguration configuration) {
        String id = configuration.getAdUnitId();
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardedAdLoadListener l = listener;
            if (l == null) return;
            if (id != null && (id.startsWith("R-M-") || id.startsWith("demo-"))) l.onAdLoaded(new RewardedAd());
            else l.onAdFailedToLoad(new AdRequestError(2, "Invalid ad unit id: " + id));
        });
    }
}
