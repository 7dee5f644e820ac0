/*
 * Handles the interstitial load result: a loaded ad is kept on ActivityMain, marked as shown and
 * displayed at once, and a failed load is only logged.
 */
package core;

import android.util.Log;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;

import info.norlevik.norlevik.ActivityMain;

// The interstitial the game asks for (MainObserver, code 3200) is shown as soon as it is loaded.
public class InterstitialListener implements InterstitialAdLoadListener {
    private final ActivityMain activity;

    public InterstitialListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        activity.mInterstitialAd = ad;
        // This flag stops MainObserver's code 3200 from loading another ad.
        activity.mInterstitialShown = true;
        ad.show(activity);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        Log.w("PuzzleApp", "interstitial: " + error);
    }
}
