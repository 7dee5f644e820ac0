/*
 * Loads a rewarded ad for the hint prompt and shows it as soon as it arrives. The loaded ad is
 * kept in the activity's mRewardedAd until it fails to show or is dismissed. A reward calls
 * earnPrompt, which sets taskInfo.promptVisible and marks the expected move. When the ad closes,
 * that flag decides whether the prompt opens.
 */
package core;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;

import game.GameViewModel;
import info.norlevik.norlevik.ActivityMain;

// The rewarded ad asked for by "show prompt": its reward earns the prompt, shown when the ad closes.
public class RewardedListener implements RewardedAdLoadListener {
    private final ActivityMain activity;

    public RewardedListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(RewardedAd ad) {
        // Called on both load success and load failure, so the ads view is turned off whichever
        // way the request ends.
        activity.setAdsVisible(false);
        activity.mRewardedAd = ad;
        ad.setAdEventListener(new RewardedAdEventListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdFailedToShow(AdError error) {
                activity.mRewardedAd = null;
                activity.showErrorMessage(GameViewModel.textError, error.toString());
            }

            @Override
            public void onAdDismissed() {
                activity.mRewardedAd = null;
                // Opens the prompt only when earnPrompt has set promptVisible, so an ad closed
                // without a reward shows none.
                if (activity.gameViewModel.taskInfo.promptVisible) activity.showPrompt();
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression(ImpressionData impressionData) {
            }

            @Override
            public void onRewarded(Reward reward) {
                activity.gameViewModel.earnPrompt();
            }
        });
        // The event listener is attached before show, so the callbacks above cover the whole
        // display.
        ad.show(activity);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        // A load failure stores no ad and shows the request error with the shared error title.
        activity.setAdsVisible(false);
        activity.showErrorMessage(GameViewModel.textError, error.toString());
    }
}
