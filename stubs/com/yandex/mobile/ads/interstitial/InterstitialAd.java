// Stand-in for the Yandex Mobile Ads SDK class InterstitialAd.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.util.function.Consumer;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    InterstitialAd() {}

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * No ad appears here; shown, impression, then dismissed are posted at once, not when a user
     * closes the ad.
     */
    public void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            play(l -> l.onAdFailedToShow(new AdError(1, "Activity is finishing")));
            return;
        }
        play(l -> l.onAdShown());
        play(l -> l.onAdImpression(new ImpressionData() {}));
        play(l -> l.onAdDismissed());
    }

    private void play(Consumer<InterstitialAdEventListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdEventListener l = listener;
            if (l != null) event.accept(l);
        });
    }
}
