// Stand-in for the Yandex Mobile Ads SDK class RewardedAd.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.util.function.Consumer;

public class RewardedAd {
    private RewardedAdEventListener listener;

    RewardedAd() {}

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * No ad appears here; shown, impression, a fixed reward of 1, then dismissed are posted at
     * once, with nothing watched.
     */
    public void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            play(l -> l.onAdFailedToShow(new AdError(1, "Activity is finishing")));
            return;
        }
        play(l -> l.onAdShown());
        play(l -> l.onAdImpression(new ImpressionData() {}));
        play(l -> l.onRewarded(new Reward() {
            @Override public int getAmount() { return 1; }
            @Override public String getType() { return "reward"; }
        }));
        play(l -> l.onAdDismissed());
    }

    private void play(Consumer<RewardedAdEventListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardedAdEventListener l = listener;
            if (l != null) event.accept(l);
        });
    }
}
